package com.obbero.chat.ui

class ItemKeyAt(
    private val key: (com.obbero.chat.model.Account) -> Any,
    private val items: List<com.obbero.chat.model.Account>,
) : (Int) -> Any? {
    /**
     * Index must be within items, or the list lookup throws; the key is non-null.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
