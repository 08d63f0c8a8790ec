/*
 * Holds one account so that invoking the object asks the store to reject that account's friend
 * request.
 */
package com.obbero.chat.ui

import com.obbero.chat.data.ChatStore
import com.obbero.chat.model.Account

/** Rejects this account's friend request. */
internal class RejectFriendAction(
    private val store: ChatStore,
    private val account: Account,
) {
    operator fun invoke() {
        store.rejectFriend(account.id)
    }
}
