package com.obbero.chat.model

/**
 * A roster member in its wire shape: the string role and the leave stamp
 * exactly as sync carries them.
 */
data class SyncMember(
    val userId: String,
    val role: String?,
    val handle: String?,
    val displayName: String?,
    val kind: String?,
    val leftAt: String?,
    val avatarUrl: String? = null,
    val acceptsUserMessages: Boolean = true,
)
