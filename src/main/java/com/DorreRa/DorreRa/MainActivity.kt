/*
 * Runs the chat screen. It restores a saved avatar URI, connects the message list to ChatAdapter,
 * sends user input to OpenAIService and appends the reply it returns, and lets the user pick a new
 * avatar. Messages live in one mutable list that the adapter shares, so each append is followed by
 * notifyItemInserted, a scroll to the end and updatePlaceholderVisibility. The avatar URI is kept
 * in shared preferences and read back in onCreate before the adapter is built.
 */
package com.DorreRa.DorreRa

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class MainActivity : AppCompatActivity() {

    /**
     * onActivityResult checks for this request code to recognise the image-picker result.
     */
    private val PICK_IMAGE_REQUEST = 1
    private lateinit var profileImage: ImageView
    private lateinit var placeholderLayout: LinearLayout
    lateinit var chatMessages: MutableList<ChatMessage>
    lateinit var chatAdapter: ChatAdapter
    private var profileImageUri: Uri? = null
    lateinit var recyclerView: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        val userInput: EditText = findViewById(R.id.userInput)
        val sendButton: ImageView = findViewById(R.id.sendButton)
        profileImage = findViewById(R.id.profileImage)
        placeholderLayout = findViewById(R.id.placeholderLayout)

        // onActivityResult writes the same preferences name and key. A missing or empty value
        // leaves profileImageUri null.
        val sharedPreferences = getSharedPreferences("MyAppPrefs", MODE_PRIVATE)
        val savedUri = sharedPreferences.getString("profile_image_uri", null)
        if (!savedUri.isNullOrEmpty()) {
            profileImageUri = Uri.parse(savedUri)
            try {
                // Take persistable permission to access the saved image URI
                contentResolver.takePersistableUriPermission(
                    profileImageUri!!,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
                profileImage.setImageURI(profileImageUri)
            } catch (e: SecurityException) {
                e.printStackTrace()
                // Fall back to the default avatar
                profileImage.setImageResource(R.drawable.baseline_account_circle_24)
                // Clearing the URI before the adapter is built makes user rows show the default
                // icon as well.
                profileImageUri = null
            }
        }

        chatMessages = mutableListOf<ChatMessage>()

        // The adapter keeps this same list instance, so later additions reach it without building
        // a new adapter.
        chatAdapter = ChatAdapter(chatMessages, profileImageUri)
        recyclerView = findViewById<RecyclerView>(R.id.chatRecyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = chatAdapter

        // Initial visibility check
        updatePlaceholderVisibility()

        // Profile image click listener to open gallery
        profileImage.setOnClickListener {
            openGallery()
        }

        sendButton.setOnClickListener {
            // The field is cleared even when the trimmed text is empty, and input made only of
            // whitespace sends nothing.
            val message = userInput.text.toString().trim()
            userInput.text.clear()
            if (message.isNotEmpty()) {
                chatMessages.add(ChatMessage(message, true))
                // The new message is the last item. For example, with 3 messages already present
                // it goes in at position 3, which is size - 1.
                chatAdapter.notifyItemInserted(chatMessages.size - 1)
                recyclerView.scrollToPosition(chatMessages.size - 1)
                updatePlaceholderVisibility()
                // The reply is added inside runOnUiThread because changes to the adapter and the
                // views must happen on the main thread.
                OpenAIService.getChatResponse(chatMessages) { response ->
                    runOnUiThread {
                        chatMessages.add(ChatMessage(response, false))
                        chatAdapter.notifyItemInserted(chatMessages.size - 1)
                        recyclerView.scrollToPosition(chatMessages.size - 1)
                        updatePlaceholderVisibility()
                    }
                }
            }
        }
    }

    private fun openGallery() {
        // ACTION_OPEN_DOCUMENT returns a URI that can take the persistable read permission
        // onCreate depends on.
        val pickIntent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        pickIntent.type = "image/*"
        pickIntent.addCategory(Intent.CATEGORY_OPENABLE)
        startActivityForResult(pickIntent, PICK_IMAGE_REQUEST)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick, another request code or null data changes nothing.
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK) {
            val imageUri: Uri? = data?.data
            imageUri?.let {
                // Take persistable permission to access the selected image URI
                contentResolver.takePersistableUriPermission(
                    imageUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                )

                // Save the selected image URI to shared preferences
                val sharedPreferences = getSharedPreferences("MyAppPrefs", MODE_PRIVATE)
                sharedPreferences.edit().putString("profile_image_uri", imageUri.toString()).apply()

                // Set the selected image as the profile image
                profileImage.setImageURI(imageUri)
                profileImageUri = imageUri
                // The adapter stores its own URI field, so it has to be told directly to redraw
                // user avatars.
                chatAdapter.updateProfileImageUri(profileImageUri)
            }
        }
    }

    /**
     * Shows either the placeholder or the list, never both. It is called once at startup and after
     * each message is added.
     */
    fun updatePlaceholderVisibility() {
        if (chatMessages.isEmpty()) {
            placeholderLayout.visibility = LinearLayout.VISIBLE
            recyclerView.visibility = RecyclerView.GONE
        } else {
            placeholderLayout.visibility = LinearLayout.GONE
            recyclerView.visibility = RecyclerView.VISIBLE
        }
    }
}
