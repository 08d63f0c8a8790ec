/*
 * Renders the lookup part of a new-chat list: a button that starts an account lookup for the
 * trimmed text, a row for the found account, and a not-found message. Lookup results arrive
 * through the shared lookup and miss states, which this item reads when it recomposes. Official
 * accounts get a direct-open button. Other accounts can be selected for a group only when the
 * store reports them as friends, and selecting one writes into the shared selected list.
 */
package com.obbero.chat.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obbero.chat.data.ChatStore
import com.obbero.chat.model.Account
import com.obbero.chat.model.AccountKind
import com.obbero.chat.model.FriendState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class NewChatItem(
    private val scope: CoroutineScope, private val store: ChatStore, private val trimmed: String,
    private val friends: List<Account>,
    private val lookup: MutableState<Account?>, private val miss: MutableState<Boolean>,
    private val onOpen: (String) -> Unit, private val selected: MutableState<List<String>>,
) {
    @Composable operator fun LazyItemScope.invoke() {
        // Each click starts a new coroutine in the given scope, and NewChatLookup receives that
        // coroutine's scope while writing its outcome into lookup and miss.
        TextButton(
            onClick = {
                scope.launch { NewChatLookup(store, trimmed, lookup, miss)(this) }
            },
            modifier = Modifier.padding(horizontal = 8.dp),
            content = lookupButtonLabel
        )
        // The looked-up account is only shown when it isn't already in the friend list
        lookup.value?.takeIf { a -> friends.none { it.id == a.id } }?.let { a ->
            val official = a.kind == AccountKind.Official
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 8.dp), Arrangement.Start, Alignment.CenterVertically
            ) {
                // Official accounts have no radio button, so they are never added to selected and
                // can only be opened directly.
                if (official) {
                    PersonLabel(
                        a.displayName, a.handle, a.avatarJpeg, a.avatarUrl, true,
                        Modifier.weight(1f)
                    )
                    // The direct-open button is hidden once any account has been selected for a
                    // group.
                    if (selected.value.isEmpty()) TextButton(
                        { openDirect(scope, store, a.id, onOpen) }, content = openButtonLabel
                    )
                } else {
                    // Friend state is read from the store during composition, and non-friends get
                    // a disabled row and radio button.
                    val isFriend = store.friendState(a.id) == FriendState.Friends
                    Row(
                        Modifier.weight(1f).clickable(enabled = isFriend) {
                            selected.value = selected.value.toggle(a.id)
                        }, Arrangement.Start, Alignment.CenterVertically
                    ) {
                        // The onClick is null, so the radio button only shows the selection, and
                        // taps are handled by the enclosing clickable row.
                        RadioButton(selected.value.contains(a.id), null, enabled = isFriend)
                        PersonLabel(
                            a.displayName,
                            a.handle,
                            a.avatarJpeg,
                            a.avatarUrl,
                            false,
                            Modifier.weight(1f)
                        )
                    }
                }
                // FriendTrailing is shown for both official and regular accounts.
                FriendTrailing(store, a)
            }
        }
        // Shown on its own, separate from the account row, whenever miss is set.
        if (miss.value) Text(
            "해당하는 아이디가 없습니다.", Modifier.padding(16.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
