package com.obbero.chat.ui

class ItemContentTypeAtSecond(
    private val contentType: (com.obbero.chat.model.Account) -> Any?,
    private val items: List<com.obbero.chat.model.Account>,
) : (Int) -> Any? {
    /**
     * Index must be within items, or the list lookup throws; the type may be null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
