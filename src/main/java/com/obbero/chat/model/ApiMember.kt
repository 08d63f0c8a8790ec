package com.obbero.chat.model

/** A member of a conversation. */
data class ApiMember(
    val userId: String,
    val role: String,
    val handle: String?,
    val displayName: String?,
    val kind: String,
    // Avatar of the member, if any.
    val avatarUrl: String? = null,
    // Whether this member may be direct-messaged.
    val acceptsUserMessages: Boolean = true,
    // Non-null once this member has left.
    val leftAt: String? = null,
)
