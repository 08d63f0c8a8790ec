/*
 * Builds a single lazy-list item row with a find-friends button at the left edge and an
 * invite-friends button at the right, spaced apart across the full width. The find button calls
 * onFind directly. The invite button only sets the shared showInvite state to true, so whatever
 * reads that state decides what to show.
 */
package com.obbero.chat.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Left: find friends; right: invite friends.
 */
@Suppress("ktlint:standard:function-naming")
internal class FindFriendsRow(
    private val onFind: () -> Unit,
    private val showInvite: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) = with(itemScope) {
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.SpaceBetween,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
        ) {
            TextButton(onClick = onFind) {
                Text(Strings.findFriends)
            }
            // Remembered without keys, so the same click lambda is kept across recompositions
            // instead of being rebuilt each time.
            val inviteClick = remember { { showInvite.value = true } }
            TextButton(onClick = inviteClick) {
                Text(Strings.inviteFriends)
            }
        }
    }
}
