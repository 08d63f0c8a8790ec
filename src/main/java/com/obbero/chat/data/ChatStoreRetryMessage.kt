/*
 * Resends a failed message under its original clientMsgId and merges the result, or marks it
 * failed again.
 */
package com.obbero.chat.data

import com.obbero.chat.model.ChatMessage
import com.obbero.chat.model.MessageKind

/** Re-send one failed message under its own clientMsgId, reusing the in-memory
 *  JPEG for photos. */
suspend fun ChatStore.retryMessage(current: ChatMessage) {
    try {
        val jpeg = current.imageJpeg
        // An image message whose bytes are gone is resent as text.
        if (current.kind == MessageKind.Image && jpeg != null) {
            val (w, h) = jpegSize(jpeg)
            val sent = client.sendImages(current.conversationId, current.clientMsgId, jpeg, w, h)
            // Keeping the bytes and replyToId lets a later retry run again, and an empty body
            // shows as "사진".
            merge(mapMessage(sent).copy(body = current.body.ifEmpty { "사진" }, imageJpeg = jpeg, replyToId = current.replyToId))
        } else {
            val sent = client.sendMessage(current.conversationId, current.clientMsgId, current.body)
            merge(mapMessage(sent).copy(replyToId = current.replyToId))
        }
    } catch (t: Exception) {
        // The message stays failed, so it can be retried again.
        markFailed(current.clientMsgId)
        noteInboxClosed(t, current.conversationId); showApi(t)
    }
}
