package com.obbero.chat.model

/**
 * A conversation's official-account link.
 * [broadcastOptOut] says whether the user has disabled broadcasts for that link.
 */
data class OfficialLink(val accountId: String, val broadcastOptOut: Boolean)
