/*
 * Saves the edited profile with store.saveMe in a coroutine, keeping the saving flag true during
 * the call. It goes back only when there is neither an error nor a store notice; otherwise it sets
 * the handle error flags.
 */
package com.obbero.chat.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.obbero.chat.data.ChatStore
import com.obbero.chat.model.ProfileSaveError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun RowScope.MeEditSaveAction(scope: CoroutineScope, store: ChatStore, onBack: () -> Unit, canFinish: Boolean, saving: MutableState<Boolean>, name: MutableState<String>, handle: MutableState<String>, photo: MutableState<ByteArray?>, taken: MutableState<Boolean>, formatError: MutableState<Boolean>) {
    TextButton(
        onClick = remember(scope, store, onBack) { {
            saving.value = true
            scope.launch {
                val saveError = store.saveMe(name.value, handle.value, photo.value)
                saving.value = false
                if (saveError == null && store.notice == null) {
                    onBack()
                } else {
                    // Each failure reassigns both flags, which clears a flag left over from an
                    // earlier attempt.
                    taken.value = saveError == ProfileSaveError.HandleTaken
                    formatError.value = saveError == ProfileSaveError.InvalidHandle
                }
            }
        }
 },
        enabled = canFinish
    ) { Text("완료") }
}
