/*
 * Turns a per-account content-type function into an index-based one by reading items at that
 * index.
 */
package com.obbero.chat.ui

import com.obbero.chat.model.Account

class BlockedItemContentTypeAt(
    private val contentType: (Account) -> Any?,
    private val items: List<Account>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
