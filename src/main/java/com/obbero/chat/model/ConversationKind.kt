/*
 * Enumerates the two values a Conversation's kind field can take.
 */
package com.obbero.chat.model

enum class ConversationKind {
    Direct,
    Group,
}
