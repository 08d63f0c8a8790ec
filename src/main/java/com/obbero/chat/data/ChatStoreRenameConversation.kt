/*
 * Trims a room title to at most 40 characters, sends it, then reloads remote state.
 */
package com.obbero.chat.data

/** Rename a room and refresh. */
suspend fun ChatStore.renameConversation(title: String, conversationId: String) {
    val clean = title.trim().take(40)
    // Whitespace-only titles end here.
    if (clean.isEmpty()) { showNotice("방 이름을 확인해 주세요."); return }
    try {
        client.updateConversation(conversationId, clean)
        reloadRemote()
    } catch (t: Exception) { showApi(t) }
}
