/*
 * Checks MainActivity's chat and avatar behaviour against a MockWebServer. setUp points
 * OpenAIService at the server through the system properties and serves an 8x8 red PNG behind a
 * content URI. Each test queues canned replies before launching and sending, because the server
 * answers requests in queue order. Rows are then checked by their text and by the centre pixel of
 * their avatar.
 */
package com.DorreRa.DorreRa

import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContentResolver

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    /**
     * JUnit makes a new instance per test, so each test gets a fresh server with an empty queue
     * and request count.
     */
    private val server = MockWebServer()
    private val picture = Uri.parse("content://pictures/1")
    /**
     * These two colours are the centre pixels the tests expect from the default user and AI
     * avatars.
     */
    private val userAvatar = Color.parseColor("#1E88E5")
    private val aiAvatar = Color.parseColor("#2E7D32")

    @Before
    fun setUp() {
        server.start()
        System.setProperty("openai.url", server.url("/v1/chat/completions").toString())
        System.setProperty("openai.key", "test-key")
        val png = ByteArrayOutputStream()
        // A solid red picture makes any loaded copy read Color.RED at its centre, whatever scaling
        // the app applies.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
            .compress(Bitmap.CompressFormat.PNG, 100, png)
        // The supplier builds a new stream on every open, so the picture can be loaded again at
        // each use or restart.
        shadowOf(RuntimeEnvironment.getApplication().contentResolver)
            .registerInputStreamSupplier(picture) { ByteArrayInputStream(png.toByteArray()) }
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * The text goes into the JSON unescaped, so it must not contain quotes or backslashes.
     */
    private fun reply(text: String) =
        MockResponse().setBody("""{"choices":[{"message":{"role":"assistant","content":"$text"}}]}""")

    /**
     * Counts laid-out child views rather than adapter items, so a wait on it also covers layout.
     */
    private fun rows(activity: MainActivity) =
        activity.recyclerView.let { list -> (0 until list.childCount).map(list::getChildAt) }

    private fun text(row: View) = row.findViewById<TextView>(R.id.messageText).text.toString()

    /**
     * A null drawable gives null; any other non-bitmap drawable throws. For the 8x8 picture the
     * pixel read is (4, 4).
     */
    private fun color(view: ImageView) =
        (view.drawable as BitmapDrawable?)?.bitmap?.let { it.getPixel(it.width / 2, it.height / 2) }

    private fun avatar(row: View) = color(row.findViewById(R.id.imageView))

    private fun sendAndWait(activity: MainActivity, text: String) {
        val count = activity.chatMessages.size + 2
        send(activity, text)
        idleUntil { rows(activity).size == count }
    }

    /**
     * The result carries the picture URI whatever the code, so only resultCode decides whether the
     * app keeps it; the started intent is returned for checks.
     */
    private fun pick(activity: MainActivity, resultCode: Int): Intent {
        activity.findViewById<View>(R.id.profileImage).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, resultCode, Intent().setData(picture))
        return request.intent
    }

    /**
     * The file name and key must match what MainActivity uses, or these reads see nothing.
     */
    private fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences("MyAppPrefs", Context.MODE_PRIVATE)

    private fun savedUri() = prefs().getString("profile_image_uri", null)

    @Test
    fun launchShowsEmptyChat() {
        val activity = launch()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.placeholderLayout).visibility)
        assertEquals(View.GONE, activity.recyclerView.visibility)
    }

    @Test
    fun twoMessagesGetTwoRepliesInOrder() {
        server.enqueue(reply("First reply"))
        server.enqueue(reply("Second reply"))
        val activity = launch()
        // The surrounding spaces are expected to be trimmed, giving "Hello" in both the row and
        // the request.
        sendAndWait(activity, " Hello ")
        sendAndWait(activity, "And again")

        assertEquals(listOf("Hello", "First reply", "And again", "Second reply"), rows(activity).map(::text))
        assertEquals(listOf(userAvatar, aiAvatar, userAvatar, aiAvatar), rows(activity).map(::avatar))
        assertEquals("", activity.findViewById<EditText>(R.id.userInput).text.toString())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.placeholderLayout).visibility)
        // The first request is skipped; the second must carry the history up to the new message,
        // not its pending reply.
        server.takeRequest()
        val second = server.takeRequest()
        assertEquals("Bearer test-key", second.getHeader("Authorization"))
        val sent = JSONObject(second.body.readUtf8()).getJSONArray("messages")
        assertEquals(
            listOf("user:Hello", "assistant:First reply", "user:And again"),
            (0 until sent.length()).map { sent.getJSONObject(it).let { m -> m.getString("role") + ":" + m.getString("content") } }
        )
    }

    @Test
    fun whitespaceOnlyInputIsDropped() {
        val activity = launch()
        send(activity, "   ")
        assertEquals(0, activity.chatMessages.size)
        assertEquals("", activity.findViewById<EditText>(R.id.userInput).text.toString())
        // A request count of 0 shows the blank text never reached the service.
        assertEquals(0, server.requestCount)
    }

    @Test
    fun failedCallsShowErrorRows() {
        server.enqueue(MockResponse().setResponseCode(500))
        val activity = launch()
        sendAndWait(activity, "Hello")
        assertEquals("Error: HTTP 500", text(rows(activity)[1]))
        // With the server down the connection fails and the text depends on the exception message,
        // hence the prefix check.
        server.shutdown()
        sendAndWait(activity, "Anyone?")
        assert(text(rows(activity)[3]).startsWith("Error: "))
    }

    @Test
    fun pickedPictureIsSavedAndShownOnUserRows() {
        server.enqueue(reply("Nice picture"))
        val activity = launch()
        pick(activity, Activity.RESULT_OK)
        assertEquals(picture.toString(), savedUri())
        assertEquals(Color.RED, color(activity.findViewById(R.id.profileImage)))

        sendAndWait(activity, "Look")
        // The picture loads asynchronously, so the row may first show the default avatar.
        idleUntil { avatar(rows(activity)[0]) == Color.RED }
        assertEquals(listOf(Color.RED, aiAvatar), rows(activity).map(::avatar))
    }

    @Test
    fun avatarTapOpensPickerAndCancelChangesNothing() {
        val activity = launch()
        val intent = pick(activity, Activity.RESULT_CANCELED)
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, intent.action)
        assertEquals("image/*", intent.type)
        assertNull(savedUri())
        assertEquals(userAvatar, color(activity.findViewById(R.id.profileImage)))
    }

    private fun restartAndSend(expected: Int) {
        // commit writes synchronously, so the saved URI is there when launch() reads it at start.
        prefs().edit().putString("profile_image_uri", picture.toString()).commit()
        server.enqueue(reply("Welcome back"))
        val activity = launch()
        assertEquals(expected, color(activity.findViewById(R.id.profileImage)))
        sendAndWait(activity, "Hi")
        idleUntil { avatar(rows(activity)[0]) == expected }
        assertEquals(expected, avatar(rows(activity)[0]))
    }

    @Test
    fun savedPictureIsRestoredAtStart() = restartAndSend(Color.RED)

    @Test
    @Config(shadows = [RevokedGrant::class])
    fun revokedPictureFallsBackToDefaultAvatar() = restartAndSend(userAvatar)
}

/** A revoked read grant: taking it throws. */
@Implements(ContentResolver::class)
class RevokedGrant : ShadowContentResolver() {
    @Implementation
    override fun takePersistableUriPermission(uri: Uri, modeFlags: Int) {
        throw SecurityException()
    }
}
