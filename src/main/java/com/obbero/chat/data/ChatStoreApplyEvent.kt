package com.obbero.chat.data

import com.obbero.chat.model.ChatEvent

/** Applies one [ChatEvent] to the store state. */
suspend fun ChatStore.applyEvent(event: ChatEvent) = apply(event)
