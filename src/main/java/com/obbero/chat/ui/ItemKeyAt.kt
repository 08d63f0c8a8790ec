/*
 * Maps a list index to the key function's result for the account at that index.
 */
package com.obbero.chat.ui

import com.obbero.chat.model.Account

class ItemKeyAt(
    private val key: (Account) -> Any,
    private val items: List<Account>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
