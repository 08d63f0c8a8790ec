/*
 * Single shared function object that returns null for any argument.
 */
package com.obbero.chat.ui

object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
