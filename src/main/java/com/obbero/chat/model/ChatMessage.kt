package com.obbero.chat.model

import java.time.Instant

/**
 * In the generated equals and hashCode, imageJpeg is compared by array reference, so two messages
 * holding equal image bytes in separate arrays are unequal.
 */
data class ChatMessage(
    val id: String,
    val clientMsgId: String,
    val conversationId: String,
    val senderId: String,
    val seq: Int,
    val kind: MessageKind,
    /** 메시지 발신 출처. */
    val origin: MessageOrigin,
    val body: String,
    val imageJpeg: ByteArray?,
    /** 원격으로 첨부된 이미지의 URL. */
    val imageUrl: String? = null,
    val replyToId: String?,
    val createdAt: Instant,
    val delivery: DeliveryState,
    /** 이 기기에서만 숨긴 메시지 여부. */
    val hiddenForMe: Boolean,
)
