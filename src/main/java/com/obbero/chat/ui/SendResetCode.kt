package com.obbero.chat.ui

import androidx.compose.runtime.MutableState
import com.obbero.chat.data.ChatStore

suspend fun sendResetCode(
    store: ChatStore,
    emailState: MutableState<String>,
    errorState: MutableState<String>,
    infoState: MutableState<String?>,
    sendingState: MutableState<Boolean>,
) {
    val email = emailState.value
    val fault = store.sendResetCode(email)
    // Failure clears any earlier info message; success leaves the error text unchanged. Sending
    // ends on both paths.
    if (fault != null) {
        errorState.value = fault
        infoState.value = null
    } else {
        infoState.value = "코드를 보냈습니다. 받은 편지함을 확인해 주세요."
    }
    sendingState.value = false
}
