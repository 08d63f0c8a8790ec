/*
 * Builds a lazy-list item key by passing each index and its item to key.
 */
package com.obbero.chat.ui

private class ItemKeyFunction<T>(
    private val key: (Int, T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(index, items[index])
}
