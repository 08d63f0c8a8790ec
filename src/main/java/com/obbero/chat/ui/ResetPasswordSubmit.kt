/*
 * Sends the email, code and new password to the store; a non-null result becomes the error text
 * and saving ends, otherwise onDone runs.
 */
package com.obbero.chat.ui

import androidx.compose.runtime.MutableState
import com.obbero.chat.data.ChatStore

suspend fun resetPasswordSubmit(
    store: ChatStore,
    onDone: () -> Unit,
    emailState: MutableState<String>,
    codeState: MutableState<String>,
    passwordState: MutableState<String>,
    errorState: MutableState<String>,
    savingState: MutableState<Boolean>,
) {
    val fault = store.resetPassword(emailState.value, codeState.value, passwordState.value)
    if (fault != null) {
        errorState.value = fault
        savingState.value = false
    } else {
        // On success the saving flag is left true.
        onDone()
    }
}
