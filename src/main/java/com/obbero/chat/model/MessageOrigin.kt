package com.obbero.chat.model

/** Origin taxonomy for a chat message. */
enum class MessageOrigin { User, Broadcast, System, Reply }
