package com.obbero.chat.model

/** One conversation's changes since a sync cursor: new messages, read positions and the roster. */
data class SyncRoom(
    val id: String,
    val messages: List<ApiMessage>,
    val reads: List<ApiRead>,
    val members: List<SyncMember>,
)
