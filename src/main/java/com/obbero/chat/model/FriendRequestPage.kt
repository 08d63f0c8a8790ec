package com.obbero.chat.model

/** 받은 친구 요청과 보낸 친구 요청 목록. */
data class FriendRequestPage(
    val incoming: List<ApiFriendRequest>,
    val outgoing: List<ApiFriendRequest>,
)
