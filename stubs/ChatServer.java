// Stand-in for the OpenAI chat-completions service, for runs on this machine; JDK only.
// Start: java stubs/ChatServer.java 8080 (listens on 127.0.0.1). It answers each POST in the
// chat-completions shape, repeating the last user message and counting the conversation's
// messages; a body with no user message gets HTTP 400.
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChatServer {
    static final String STRING = "\"((?:[^\"\\\\]|\\\\.)*)\"";
    static final Pattern MESSAGE = Pattern.compile(
            "\\{\\s*\"role\"\\s*:\\s*" + STRING + "\\s*,\\s*\"content\"\\s*:\\s*" + STRING + "\\s*}");

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        // Every path and method is answered and the Authorization header and model are ignored,
        // unlike the OpenAI API, which rejects a missing or invalid key with HTTP 401.
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Matcher matcher = MESSAGE.matcher(body);
            int count = 0;
            String last = null;
            while (matcher.find()) {
                count++;
                if (matcher.group(1).equals("user")) last = matcher.group(2);
            }
            byte[] reply = last == null ? new byte[0] : ("{\"choices\":[{\"message\":{\"role\":\"assistant\",\"content\":\"You said: "
                    + last + " (" + count + " messages so far)\"}}]}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(last == null ? 400 : 200, reply.length == 0 ? -1 : reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
    }
}
