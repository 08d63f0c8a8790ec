package com.obbero.chat.model

/**
 * Generated equals compares avatarJpeg by array identity, so identical bytes in separate arrays
 * make accounts unequal.
 */
data class Account(
    val id: String,
    val kind: AccountKind,
    val handle: String,
    val displayName: String,
    val bio: String,
    val avatarJpeg: ByteArray?,
    val status: AccountStatus,
    val handleChanged: Boolean,
    val verified: Boolean,
    // Remote URL of the avatar, if any.
    val avatarUrl: String? = null,
    // Id of the bound Official Account, if any.
    val officialAccountId: String? = null,
    // Whether a user may direct-message this account.
    val acceptsUserMessages: Boolean = true,
)
