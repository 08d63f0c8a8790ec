package com.obbero.chat.ui

import androidx.compose.runtime.MutableState

import com.obbero.chat.model.ChatMessage

/**
 * Puts the chosen message into menu, replacing any message already held there.
 */
internal fun openMessageMenu(
    message: ChatMessage,
    menu: MutableState<ChatMessage?>,
) {
    menu.value = message
}
