/*
 * Models the decoded chat events as cases of a sealed type, so a when over them can be exhaustive.
 */
package com.obbero.chat.model

/** A decoded chat event. */
sealed interface ChatEvent {
    data class Message(val message: ApiMessage) : ChatEvent

    data class Typing(
        val conversationId: String,
        val userId: String,
        val active: Boolean,
    ) : ChatEvent

    data class Read(
        val conversationId: String,
        val userId: String,
        val seq: Int,
    ) : ChatEvent

    data class ConversationChanged(val conversationId: String) : ChatEvent

    /**
     * Has no fields, so one instance stands for all.
     */
    data object FriendRequest : ChatEvent
}
