package com.obbero.chat.data

/** Drop the session and invite state, and tell the user why. */
suspend fun ChatStore.handleSessionLost() {
    // Falls back to a generic login prompt when the client recorded no failure.
    session = null; notice = client.lastFailure ?: "로그인이 필요합니다."
    clearInviteState()
}
