package com.obbero.chat

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.obbero.chat.data.ChatClient
import com.obbero.chat.data.PrefsTokenStore
import com.obbero.chat.data.StoredSession
import com.obbero.chat.data.TokenStore
import com.obbero.chat.stubs.ChatServer
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [done] holds; fails after [timeoutMs]. */
fun waitUntil(what: String = "condition", timeoutMs: Long = 15_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

val app: Context get() = ApplicationProvider.getApplicationContext()

/** The chat-server stand-in for one test; chat.origin points the app at it. */
class ServerRule : ExternalResource() {
    lateinit var server: ChatServer

    override fun before() {
        server = ChatServer()
        System.setProperty("chat.origin", server.start())
    }

    override fun after() {
        server.close()
        System.clearProperty("chat.origin")
    }

    /** A signed-up person with a complete profile, driven through its own client. */
    fun person(email: String, name: String, handle: String, tokens: TokenStore = MemoryTokens()): ChatClient =
        ChatClient(tokens).also { c ->
            runBlocking {
                c.register(email, PASSWORD)
                c.verifyRegistration(email, server.codeFor(email)!!)
                c.updateProfile(handle, name, null)
            }
        }

    /** The device's own user: signed up with the app's token store, so the app restores the session at start. */
    fun deviceUser(email: String = "me@t.example", name: String = "나나", handle: String = "nana"): ChatClient =
        person(email, name, handle, PrefsTokenStore(app.getSharedPreferences("dnx.chat", Context.MODE_PRIVATE)))

    /** Makes two people friends (with their direct room). */
    fun befriend(a: ChatClient, b: ChatClient): String = runBlocking {
        a.requestFriend(b.currentUser!!.id, null)
        b.acceptFriend(b.friendRequests().incoming.first { it.user.id == a.currentUser!!.id }.id)
    }
}

/** Launches MainActivity as the launcher does, after the host's part for FirebaseInitProvider. */
fun launchApp(): ActivityScenario<MainActivity> {
    app.contentResolver.acquireContentProviderClient("${app.packageName}.firebaseinitprovider")?.close()
    return ActivityScenario.launch(MainActivity::class.java)
}

const val PASSWORD = "secret123"

class MemoryTokens : TokenStore {
    private var session: StoredSession? = null
    override fun load() = session
    override fun save(session: StoredSession) { this.session = session }
    override fun clear() { session = null }
}
