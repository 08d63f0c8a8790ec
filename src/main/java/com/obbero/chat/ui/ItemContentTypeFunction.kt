package com.obbero.chat.ui

// Every item shares the same (null) content type.
private class ItemContentTypeFunction<T>(
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The lookup is kept so an out-of-range index still throws.
        items[index]
        return null
    }
}
