/*
 * Turns a per-account content-type function into an index lookup that reads items[index] on each
 * call.
 */
package com.obbero.chat.ui

import com.obbero.chat.model.Account

class ItemContentTypeAt(
    private val contentType: (Account) -> Any?,
    private val items: List<Account>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
