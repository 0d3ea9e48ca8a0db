/*
 * Drives the app headlessly under Robolectric. It starts the manifest's launcher activity, then
 * types each "|"-separated entry of the chat system property into the input and taps send. After
 * each send it waits for the reply, then prints the conversation and saves a PNG of the window.
 * The helpers launch, send and idleUntil are top-level so MainActivityTest reuses them; the
 * openai.url and openai.key properties must be set before a send, because the request reads them.
 */
package com.DorreRa.DorreRa

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.EditText
import android.widget.ImageView
import java.io.File
import java.time.Duration

import com.squareup.picasso.PicassoProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The app's start, with Robolectric as its host: see the README. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @Test
    fun start() {
        val activity = launch()
        // Blank parts are dropped, so -Dchat="Hi| |Bye" sends "Hi" then "Bye"; with no property
        // set nothing is sent and only the screenshot is taken.
        for (text in System.getProperty("chat", "").split("|").filter { it.isNotBlank() }) {
            // Each send adds a user row and a reply row, so from 0 messages the target is 2.
            val rows = activity.chatMessages.size + 2
            send(activity, text)
            // If no reply arrives in time the loop goes on to the next entry without failing.
            idleUntil { activity.chatMessages.size == rows }
        }
        activity.chatMessages.forEach { println((if (it.isUser) "user: " else "AI: ") + it.message) }
        val screen = activity.window.decorView
        // NATIVE graphics mode lets the decor view draw real pixels into this bitmap; the target
        // folder is relative to the working directory.
        val picture = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(picture))
        File("target/screen.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

/** The host's part: creates the manifest's content provider, then starts its launcher activity. */
fun launch(): MainActivity {
    // Picasso's provider is created by hand, ahead of the activity, so Picasso has a context
    // before the activity loads any image.
    Robolectric.setupContentProvider(PicassoProvider::class.java)
    val context = RuntimeEnvironment.getApplication()
    // The launcher intent comes from the merged manifest; the !! fails the run if the package
    // declares no launcher.
    val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
    val name = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
    // setup() takes the activity through create, start, resume and visible; the cast fails if the
    // launcher is not MainActivity.
    return Robolectric.buildActivity(name, intent).setup().get() as MainActivity
}

fun send(activity: Activity, text: String) {
    activity.findViewById<EditText>(R.id.userInput).setText(text)
    activity.findViewById<ImageView>(R.id.sendButton).performClick()
    // Runs the main-looper tasks posted by the click; a network reply still arrives later on
    // another thread.
    shadowOf(Looper.getMainLooper()).idle()
}

/** Runs the main looper until done() holds, 10 s at most. */
fun idleUntil(done: () -> Boolean) {
    // The 10 s are looper time, 200 rounds of 50 ms; each round also sleeps 20 ms of real time so
    // OkHttp's thread can post its reply. After the last round it returns silently and leaves the
    // failure to the caller's asserts.
    repeat(200) {
        if (done()) return
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }
}
