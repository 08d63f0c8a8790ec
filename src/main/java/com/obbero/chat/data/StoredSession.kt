package com.obbero.chat.data

import com.obbero.chat.model.ApiUser

/** The tokens of a signed-in session, the access token's expiry and the user they belong to. */
data class StoredSession(
    val accessToken: String,
    val refreshToken: String,
    val expiresAtMillis: Long,
    val user: ApiUser,
)
