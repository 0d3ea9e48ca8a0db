/*
 * Turns the conversation into a chat-completions JSON body and posts it asynchronously with
 * OkHttp. For each completed call it hands the callback one string: the first choice's message
 * content, or a text starting "Error: " on a transport failure or a non-2xx status. The callback
 * runs on OkHttp's dispatcher thread, not the caller's, so a caller that touches views must switch
 * threads itself.
 */
package com.DorreRa.DorreRa

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sends the whole conversation to an OpenAI chat-completions endpoint. The system properties
 * openai.url and openai.key, read on each request, give the endpoint and the API key.
 */
object OpenAIService {
    private val client = OkHttpClient()

    fun getChatResponse(messages: List<ChatMessage>, callback: (String) -> Unit) {
        val history = JSONArray()
        for (message in messages) {
            // Any message whose isUser is false goes out as an assistant turn, including error
            // text a caller kept in the list.
            val role = if (message.isUser) "user" else "assistant"
            history.put(JSONObject().put("role", role).put("content", message.message))
        }
        val body = JSONObject().put("model", "gpt-3.5-turbo").put("messages", history)
        // Both properties are read at call time, so tests can point them elsewhere between
        // requests.
        val request = Request.Builder()
            .url(System.getProperty("openai.url", "https://api.openai.com/v1/chat/completions"))
            .header("Authorization", "Bearer " + System.getProperty("openai.key", ""))
            .post(RequestBody.create(MediaType.parse("application/json"), body.toString()))
            .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback("Error: ${e.message}")
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read fully before the status check, so for a 500 it is read and then
                // dropped in favour of "Error: HTTP 500".
                val text = response.body()!!.string()
                if (!response.isSuccessful) {
                    callback("Error: HTTP ${response.code()}")
                    return
                }
                // Only the first choice counts; for example
                // {"choices":[{"message":{"content":"Hi"}}]} gives "Hi".
                val choice = JSONObject(text).getJSONArray("choices").getJSONObject(0)
                callback(choice.getJSONObject("message").getString("content"))
            }
        })
    }
}
