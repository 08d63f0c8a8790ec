/*
 * Asks the store to send a reset code to the entered email and clears the sending flag once it
 * answers.
 */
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
    val fault = store.requestReset(emailState.value)
    if (fault != null) {
        errorState.value = fault
        // Drops an earlier success notice so it doesn't show beside the new error.
        infoState.value = null
    } else {
        infoState.value = "재설정 코드를 보냈습니다."
    }
    sendingState.value = false
}
