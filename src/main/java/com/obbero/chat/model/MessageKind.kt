/*
 * Classifies a message's content as one of four fixed kinds.
 */
package com.obbero.chat.model

enum class MessageKind { Text, Image, System, Deleted }
