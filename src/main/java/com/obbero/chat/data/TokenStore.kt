package com.obbero.chat.data

/** Where the signed-in session is kept between launches. */
interface TokenStore {
    fun load(): StoredSession?
    fun save(session: StoredSession)
    fun clear()
}
