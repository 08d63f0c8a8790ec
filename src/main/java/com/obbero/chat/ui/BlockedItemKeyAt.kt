/*
 * Turns a per-account key function into an index-based one; an index outside items throws.
 */
package com.obbero.chat.ui

import com.obbero.chat.model.Account

class BlockedItemKeyAt(
    private val key: (Account) -> Any,
    private val items: List<Account>,
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any {
        val account = items[index]
        return key(account)
    }
}
