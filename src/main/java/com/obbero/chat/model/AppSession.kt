package com.obbero.chat.model

/** The signed-in user's id and whether their profile is complete. */
data class AppSession(
    val meId: String,
    val profileComplete: Boolean,
)
