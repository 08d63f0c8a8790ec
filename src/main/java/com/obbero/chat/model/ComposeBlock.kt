package com.obbero.chat.model

/** 입력창을 막는 사유와 그 표시 문구. */
enum class ComposeBlock(val label: String) {
    /**
     * Each constant carries its own display text; the declaration order sets the ordinal values.
     */
    BlockedByMe("차단한 사용자"),
    PeerLeft("대화를 이어갈 수 없음"),
    ILeft("나간 대화방"),
    OfficialClosed("이 서비스는 메시지를 받지 않습니다."),
}
