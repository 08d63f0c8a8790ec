package com.obbero.chat.data

/** Upload one photo and send its message. [jpeg] is an already compressed JPEG. */
suspend fun ChatStore.sendImage(jpeg: ByteArray, conversationId: String, clientMsgId: String, text: String, replyTo: String?) {
    try {
        val (w, h) = jpegSize(jpeg)
        val sent = client.sendImages(conversationId, clientMsgId, jpeg, w, h)
        // Keep the in-memory bytes (imageJpeg) so a failed send can be retried
        // without re-compressing (retryMessage).
        merge(mapMessage(sent).copy(body = text.ifEmpty { "사진" }, imageJpeg = jpeg))
        // Runs only after a successful send; on failure no reply link is kept.
        keepReply(clientMsgId, replyTo)
    } catch (t: Exception) {
        // Marked failed under this clientMsgId, which retryMessage reuses to resend.
        markFailed(clientMsgId); noteInboxClosed(t, conversationId); showApi(t)
    }
}
