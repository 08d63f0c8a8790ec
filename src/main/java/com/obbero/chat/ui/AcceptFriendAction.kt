/*
 * Holds one account so that invoking the object asks the store to accept that account's friend
 * request.
 */
package com.obbero.chat.ui

import com.obbero.chat.data.ChatStore
import com.obbero.chat.model.Account

/** Accepts this account's friend request. */
internal class AcceptFriendAction(
    private val store: ChatStore,
    private val account: Account,
) {
    operator fun invoke() {
        store.acceptFriend(account.id)
    }
}
