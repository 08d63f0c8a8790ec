package com.obbero.chat.model

/**
 * Adding a state makes every exhaustive when expression over this enum fail to compile.
 */
enum class DeliveryState {
    /** 전송 중 */
    Sending,
    /** 전송 완료 */
    Sent,
    /** 전송 실패 */
    Failed,
}
