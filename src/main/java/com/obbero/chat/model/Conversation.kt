package com.obbero.chat.model

import java.time.Instant

/**
 * In the generated equals and hashCode, photoJpeg is compared by array reference, not by content,
 * so copies holding equal bytes differ.
 */
data class Conversation(
    val id: String,
    val kind: ConversationKind,
    val title: String,
    /** 이 기기에만 둔 대화방 사진. */
    val photoJpeg: ByteArray?,
    /** 원격 대화방 이미지 URL. */
    val imageUrl: String?,
    val memberships: List<Membership>,
    val pinned: Boolean,
    val muted: Boolean,
    /** 대화 목록에서 방을 숨길지 여부. */
    val hiddenFromList: Boolean,
    val createdAt: Instant,
    val updatedAt: Instant,
)
