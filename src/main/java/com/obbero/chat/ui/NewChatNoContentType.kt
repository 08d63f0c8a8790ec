/*
 * A content-type function that returns null for every item given.
 */
package com.obbero.chat.ui

private object NewChatNoContentType : (Any) -> Any? {
    override fun invoke(item: Any) = null
}
