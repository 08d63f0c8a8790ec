package com.obbero.chat.model

/** A conversation as returned by the API. */
data class ApiConversation(
    val id: String,
    val type: String,
    val title: String?,
    val imageUrl: String?,
    val muted: Boolean,
    val pinned: Boolean,
    val unreadCount: Int,
    val lastMessage: ApiMessage?,
    val members: List<ApiMember>,
)
