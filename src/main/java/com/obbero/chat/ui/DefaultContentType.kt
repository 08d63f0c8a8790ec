/*
 * A content-type function that gives every item the same null content type.
 */
package com.obbero.chat.ui

object DefaultContentType : (Any?) -> Nothing? {
    override operator fun invoke(item: Any?): Nothing? {
        return null
    }
}
