/*
 * Key function that ignores its argument and always returns null.
 */
package com.obbero.chat.ui

object ItemNoKey : (Any?) -> Nothing? {
    override fun invoke(ignored: Any?): Nothing? = null
}
