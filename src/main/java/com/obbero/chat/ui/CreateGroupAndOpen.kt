/*
 * Creates a group chat from the selected account ids and title held in Compose state.
 */
package com.obbero.chat.ui

import androidx.compose.runtime.MutableState
import com.obbero.chat.data.ChatStore

internal suspend fun createGroupAndOpen(
    store: ChatStore, onOpen: (String) -> Unit, selected: MutableState<List<String>>,
    title: MutableState<String>, failed: MutableState<Boolean>,
) {
    // A null result from openGroup sets failed instead of calling onOpen.
    store.openGroup(selected.value, title.value)?.let(onOpen) ?: run { failed.value = true }
}
