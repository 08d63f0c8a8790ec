package com.obbero.chat.data

import com.obbero.chat.model.ChatMessage

/** Oldest-first by the conversation [ChatMessage.seq]. */
class MessageBySeq : Comparator<ChatMessage> {
    /**
     * Equal seq values compare as 0; there is no tie-break.
     */
    override fun compare(a: ChatMessage, b: ChatMessage): Int = a.seq.compareTo(b.seq)
}
