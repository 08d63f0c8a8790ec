package com.obbero.chat.model

/** The outcome of opening an invite link. */
data class InviteOpen(val result: String, val requestId: String?, val conversationId: String?, val userId: String?)
