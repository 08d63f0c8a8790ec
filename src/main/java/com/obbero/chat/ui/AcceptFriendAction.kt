package com.obbero.chat.ui

import com.obbero.chat.data.ChatStore
import com.obbero.chat.model.Account

/** 接受该账号的好友请求。 */
internal class AcceptFriendAction(
    private val store: ChatStore,
    private val account: Account,
) {
    /**
     * A plain, non-suspending call, so it can serve directly as an onClick.
     */
    operator fun invoke() {
        store.acceptFriend(account.id)
    }
}
