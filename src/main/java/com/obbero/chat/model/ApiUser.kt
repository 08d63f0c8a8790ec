package com.obbero.chat.model

/**
 * Handle, displayName and avatarUrl may be null; kind and status never are.
 */
data class ApiUser(
    val id: String,
    val kind: String,
    val handle: String?,
    val displayName: String?,
    val avatarUrl: String?,
    val status: String,
    val officialAccountId: String?,
    // An official account's introduction; people have none.
    val bio: String? = null,
)
