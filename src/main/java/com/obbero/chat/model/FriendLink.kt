package com.obbero.chat.model

/** 사용자와의 친구 연결 상태. */
data class FriendLink(
    val userId: String,
    val state: FriendState,
)
