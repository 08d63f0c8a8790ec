/*
 * One chat message with its conversation, sequence number, sender, type, origin and optional
 * client id, body, time and image.
 */
package com.obbero.chat.model

data class ApiMessage(
    val id: String,
    val conversationId: String,
    val seq: Int,
    val senderId: String,
    val clientMsgId: String?,
    val type: String,
    val origin: String,
    val body: String?,
    val createdAt: String?,
    val imageUrl: String? = null,
)
