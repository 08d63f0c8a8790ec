package com.obbero.chat.model

import java.util.UUID

/**
 * Following an invite into its conversation. The token makes repeated
 * navigations to the same conversation distinct values instead of collapsing
 * under equality.
 */
data class InviteFollow(val token: String = UUID.randomUUID().toString(), val conversationId: String)
