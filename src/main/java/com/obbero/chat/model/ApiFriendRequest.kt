package com.obbero.chat.model

/** A friend request as returned by the API. */
data class ApiFriendRequest(val id: String, val user: ApiUser)
