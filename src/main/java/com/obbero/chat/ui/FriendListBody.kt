/*
 * Renders the friends screen body as one lazy list built from lists and flags the caller supplies.
 * It reads `ChatStore` only for the own profile, and calls it only to accept or reject a request.
 * Every account row sends taps to `onUser` with that account's id, so navigation stays with the
 * caller. Labels come from `friendListText`, which maps a few keys and returns the
 * official-section label for any other key.
 */
package com.obbero.chat.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.obbero.chat.data.ChatStore
import com.obbero.chat.model.Account

/**
 * `empty` is taken as given rather than computed from `friends`, so the caller decides when the
 * empty state replaces both the friends and official sections; incoming requests show either way.
 */
@Composable
private fun FriendListBody(
    store: ChatStore, onMe: () -> Unit, onFind: () -> Unit,
    incoming: List<Account>, onUser: (String) -> Unit,
    empty: Boolean, friends: List<Account>, officials: List<Account>, showInvite: MutableState<Boolean>,
) {
    // One scrollable list: the /me row, invite + add-friend, incoming
    // requests, then either the empty state or the friends and official
    // sections.
    LazyColumn(Modifier.fillMaxSize()) {
        // "/me" row — own profile.
        // The own-profile row appears only once `store.me` is set.
        store.me?.let { me ->
            item { MeListItem(onMe, me)(this) }
        }
        // Invite and add-friend actions share one item.
        item {
            // The row builder's result is invoked with the item scope `this`, and `showInvite` is
            // passed straight through, so this list never reads or writes it.
            FindFriendsRow(onFind, showInvite)(this)
        }

        // ── Incoming friend requests ──────────────────────────────────────
        if (incoming.isNotEmpty()) {
            // This header is a literal string, not a `friendListText` key.
            item { Text("받은 요청", Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) }
            // Keys are raw account ids, the same scheme the friend rows use. An id that appears in
            // both `incoming` and `friends`, or twice in one list, gives duplicate keys, which
            // LazyColumn rejects at runtime.
            items(incoming, key = { it.id }) { acct ->
                ListItem(
                    headlineContent = { Text(acct.displayName, fontWeight = FontWeight.SemiBold) },
                    trailingContent = {
                        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            Text(
                                "@${acct.id} wants to connect",
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                                style = MaterialTheme.typography.bodySmall,
                            )
                            // Neither button removes the row here; a request disappears only when
                            // the caller recomposes with an updated `incoming` list.
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                FilledTonalButton(onClick = { store.rejectFriend(acct.id) }) {
                                    Text(friendListText("decline"))
                                }
                                // Accept uses the filled primary button and decline the tonal one,
                                // so accept stands out.
                                Button(onClick = { store.acceptFriend(acct.id) }) { Text(friendListText("accept")) }
                            }
                        }
                    },
                    modifier = Modifier.clickable { onUser(acct.id) },
                )
            }
        }

        if (empty) {
            // No friends yet — a centred empty state.
            item {
                // The vertical padding of 32dp spaces the message from the rows above it, and the
                // Box centres it.
                Box(
                    Modifier
                        .fillMaxSize()
                        .padding(vertical = 32.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        friendListText("friendsEmpty"),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        } else {
            // Friends header, then one row per contact.
            item { FriendCountHeader(friends)(this) }
            // Friend rows show only the display name, and the header above them is built from the
            // same `friends` list.
            items(friends, key = { it.id }) { acct ->
                ListItem(
                    headlineContent = { Text(acct.displayName) },
                    modifier = Modifier.clickable { onUser(acct.id) },
                )
            }

            // Official section, keyed apart from the friend rows.
            if (officials.isNotEmpty()) {
                // "officialSection" has no branch of its own in `friendListText`; it resolves
                // through the `else` case.
                item { Text(friendListText("officialSection"), Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) }
                // The "official-" prefix keeps these keys apart from the raw ids used by incoming
                // and friend rows, even when an official account also appears there. For example,
                // a handle of "  " with a null avatarUrl gives the section title as the subtitle,
                // while an empty handle with a non-blank url gives the url.
                items(officials, key = { "official-${it.id}" }) { acct ->
                    val subtitle = acct.handle.takeIf { it.isNotBlank() }
                        ?: acct.avatarUrl?.takeIf { it.isNotBlank() }
                        ?: friendListText("officialSection")
                    // The subtitle falls back from a non-blank handle to a non-blank url, then to
                    // the section title.
                    ListItem(
                        leadingContent = {
                            OfficialMark()
                        },
                        headlineContent = { Text(acct.displayName, fontWeight = FontWeight.SemiBold) },
                        supportingContent = {
                            Text(
                                subtitle,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        },
                        modifier = Modifier.clickable { onUser(acct.id) },
                    )
                }
            }
        }
    }
}

// The texts this list looks up by key.
private fun friendListText(key: String): String = when (key) {
    "accept" -> "수락"
    "decline" -> "거절"
    "friendsEmpty" -> "아직 친구가 없어요. 링크를 보내세요."
    "friendsSection" -> "친구"
    else -> "공식 계정"
}
