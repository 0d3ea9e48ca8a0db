/*
 * Shows chat messages in a RecyclerView, using one row layout for the user's messages and another
 * for the AI's. getItemViewType picks the type from isUser, onCreateViewHolder turns it into a
 * layout, and onBindViewHolder sets the text and the avatar. User rows show the image at
 * profileImageUri, or a default icon when it is null, and AI rows always show the same drawable.
 * The adapter keeps the caller's list, so the caller adds items to it and then notifies the
 * adapter.
 */
package com.DorreRa.DorreRa

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

class ChatAdapter(private val chatMessages: List<ChatMessage>, private var profileImageUri: Uri?) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * There are only two view types. onCreateViewHolder treats any value other than VIEW_TYPE_USER
     * as an AI row.
     */
    companion object {
        private const val VIEW_TYPE_USER = 0
        private const val VIEW_TYPE_AI = 1
    }

    // Method to update profileImageUri and notify adapter about changes
    fun updateProfileImageUri(newUri: Uri?) {
        profileImageUri = newUri
        // Any user row on screen may show the avatar, so every row is bound again rather than a
        // single item.
        notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int): Int {
        val message = chatMessages[position]
        return if (message.isUser) VIEW_TYPE_USER else VIEW_TYPE_AI
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutId = if (viewType == VIEW_TYPE_USER) {
            R.layout.item_user_message
        } else {
            R.layout.item_ai_message
        }
        val view = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
        return MessageViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val message = chatMessages[position]
        // This cast holds because onCreateViewHolder only ever returns a MessageViewHolder.
        val viewHolder = holder as MessageViewHolder
        viewHolder.bind(message)

        if (message.isUser && profileImageUri != null) {
            // Load profile image for user from URI if it exists
            Picasso.get().load(profileImageUri).into(viewHolder.profileImage)
        } else if (message.isUser && profileImageUri == null) {
            // Handle case where user profile image is not loaded
            viewHolder.profileImage.setImageResource(R.drawable.baseline_account_circle_24)
        } else {
            // Placeholder image for AI from drawable
            viewHolder.profileImage.setImageResource(R.drawable.group)
        }
    }

    override fun getItemCount() = chatMessages.size

    class MessageViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val messageTextView: TextView = view.findViewById(R.id.messageText)
        val profileImage: ImageView = view.findViewById(R.id.imageView)

        fun bind(message: ChatMessage) {
            messageTextView.text = message.message
        }
    }
}
