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
    val email = emailState.value
    val password = passwordState.value
    // Busy is cleared on every outcome, only after the returned error text is stored.
    val error = store.login(email, password)
    errorState.value = error
    busyState.value = false
}
