package com.obbero.chat.data

/** 내 화면에서 메시지를 숨긴다. 실패한 메시지는 오류를 보여 주고 다음 메시지로 넘어간다. */
suspend fun ChatStore.hideMessages(ids: List<String>) {
    // Calls run one after another; an empty list shows nothing.
    ids.forEach { id ->
        try { client.hide(id) } catch (t: Exception) { showApi(t) }
    }
}
