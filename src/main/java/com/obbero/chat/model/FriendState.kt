package com.obbero.chat.model

/**
 * Incoming and Outgoing are pending requests; only Friends marks an accepted connection.
 */
enum class FriendState {
    /** 받은 요청 */
    Incoming,
    /** 보낸 요청 */
    Outgoing,
    /** 친구 */
    Friends,
}
