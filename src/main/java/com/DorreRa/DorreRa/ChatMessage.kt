/*
 * An immutable chat line; isUser says who sent it.
 */
package com.DorreRa.DorreRa

data class ChatMessage(val message: String, val isUser: Boolean)
