/*
 * Holds the event-type strings used on the chat socket as compile-time constants, so every sender
 * and handler compares against one shared spelling.
 */
package com.obbero.chat.data

object ChatSocket {
    const val typing = "typing"
    const val read = "read"
    const val conversationChanged = "conversation.changed"
    const val readUpdated = "read.updated"
    const val friendRequested = "friend.requested"

    const val auth = "auth"
    const val typingStart = "typing.start"
    const val typingStop = "typing.stop"
    const val messageSend = "message.send"

    const val authOk = "auth.ok"
    const val messageCreated = "message.created"
}
