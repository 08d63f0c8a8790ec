/*
 * Renders a lazy-list item that, for the conversation owner, either shows a member-cap notice or
 * offers a button that sets the caller-held inviting flag to start an invite.
 */
package com.obbero.chat.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obbero.chat.data.ChatRules
import com.obbero.chat.data.ChatStore
import com.obbero.chat.model.Conversation

// Only the owner sees this item: a notice once the 20-member cap is reached, otherwise an invite button.
@Composable
internal fun LazyItemScope.ChatInfoInviteItem(
    store: ChatStore,
    conversation: Conversation,
    inviting: MutableState<Boolean>,
) {
    // For non-owners nothing is emitted, so the item takes no space in the list.
    if (store.isOwner(conversation)) {
        // Only active members count toward the cap: if groupLimit is 20, then 19 active members
        // still get the button and 20 get the notice.
        if (store.activeMembers(conversation).size >= ChatRules.groupLimit) {
            Text("인원 상한은 20명입니다.", Modifier.padding(16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
        } else {
            // The click only sets the shared state to true, and nothing here resets it, so whoever
            // holds inviting must clear it.
            TextButton(
                onClick = { inviting.value = true },
                modifier = Modifier.padding(horizontal = 8.dp),
            ) { Text("+ 멤버 초대") }
        }
    }
}
