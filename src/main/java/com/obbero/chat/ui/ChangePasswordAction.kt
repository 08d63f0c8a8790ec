/*
 * Submits a password change with the current and new values, then writes the outcome into the
 * state holders the screen shares.
 */
package com.obbero.chat.ui

import androidx.compose.runtime.MutableState

import com.obbero.chat.data.ChatStore

internal suspend fun changePasswordAction(store: ChatStore, current: MutableState<String>, password: MutableState<String>, error: MutableState<String>, confirm: MutableState<String>, info: MutableState<String>, busy: MutableState<Boolean>) {
    // A non-null result is the error message to show
    val err = store.changePassword(current.value, password.value)
    if (err != null) {
        error.value = err
    } else {
        // On success the current, new and confirm fields are all cleared, and a Korean
        // confirmation goes into info.
        current.value = ""
        password.value = ""
        confirm.value = ""
        info.value = "비밀번호를 바꿨습니다."
    }
    // busy is reset after either outcome.
    busy.value = false
}
