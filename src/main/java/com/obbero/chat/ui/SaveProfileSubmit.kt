package com.obbero.chat.ui

import androidx.compose.runtime.MutableState
import com.obbero.chat.data.ChatStore

suspend fun saveProfileSubmit(
    store: ChatStore,
    nameState: MutableState<String>,
    handleState: MutableState<String>,
    photoState: MutableState<ByteArray?>,
    savingState: MutableState<Boolean>,
    takenState: MutableState<Boolean>,
) {
    val error = store.saveProfile(nameState.value, handleState.value, photoState.value)
    savingState.value = false
    // Only the duplicate-handle message sets the flag, so any other error or success clears it;
    // saving ends either way.
    takenState.value = error?.contains("이미 사용") == true
}
