/*
 * Submits the entered email and password to the store, keeps its result as the error text, then
 * clears busy.
 */
package com.obbero.chat.ui

import androidx.compose.runtime.MutableState
import com.obbero.chat.data.ChatStore

suspend fun loginSubmit(
    store: ChatStore,
    emailState: MutableState<String>,
    passwordState: MutableState<String>,
    errorState: MutableState<String?>,
    busyState: MutableState<Boolean>,
) {
    errorState.value = store.login(emailState.value, passwordState.value)
    busyState.value = false
}
