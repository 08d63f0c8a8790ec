/*
 * Runs ChatStore against the in-process ChatServer that ServerRule provides, acting as a fresh app
 * start each time. Each test sets the server up, builds a new store and runs restore on it. It
 * then checks the in-memory session, the notice and the tokens persisted in shared preferences.
 * Server controls such as token lifetime, revoking, dropping connections and sending as another
 * user stand in for network and server events. waitUntil polls for the results that arrive
 * asynchronously over the socket.
 */
package com.obbero.chat.data

import android.content.Context
import com.obbero.chat.ServerRule
import com.obbero.chat.app
import com.obbero.chat.stubs.ChatServer
import com.obbero.chat.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The session under the store: refresh, restore's failures, a lost socket and a lost session. */
@RunWith(RobolectricTestRunner::class)
class SessionTest {
    @get:Rule
    val net = ServerRule()

    /**
     * A new token store is read on every access, so each check sees the latest persisted tokens.
     */
    private val saved get() = PrefsTokenStore(app.getSharedPreferences("dnx.chat", Context.MODE_PRIVATE)).load()

    /**
     * The restore call blocks, so the store is settled before any assertion runs.
     */
    private fun restoredStore() = ChatStore.factory(app).create(ChatStore::class.java).also { runBlocking { it.restore() } }

    @Test
    fun aSessionNearExpiryIsRefreshedAndSavedAgain() {
        // Below the 60 s leeway, so the stored access token counts as expiring.
        net.server.accessLifetimeSeconds = 30
        net.deviceUser()
        val before = saved!!
        val store = restoredStore()
        assertNotNull(store.session)
        // The server makes a refresh token single use, so a new saved refresh token proves that
        // restore refreshed and persisted.
        assertNotEquals(before.refreshToken, saved!!.refreshToken)
    }

    @Test
    fun restoreKeepsTheSessionWhenUnreachableAndDropsItWhenRefused() {
        net.server.accessLifetimeSeconds = 30
        val me = net.deviceUser()
        val origin = System.getProperty("chat.origin")
        // The server is started and closed at once, which gives an origin where nothing is
        // listening.
        val gone = ChatServer().run { start().also { close() } }
        System.setProperty("chat.origin", gone)
        val offline = restoredStore()
        assertNull(offline.session)
        // When the server cannot be reached, no session is active but the tokens stay saved for a
        // later try.
        assertNotNull(saved)

        System.setProperty("chat.origin", origin)
        net.server.revokeSessions(me.currentUser!!.id)
        // Back on the live server, the revoked refresh token is refused, so restore drops the
        // saved tokens and shows the server's notice.
        val refused = restoredStore()
        assertNull(refused.session)
        assertNull(saved)
        assertEquals("로그인이 필요합니다.", refused.notice)
    }

    @Test
    fun aLostSocketReconnectsAndLiveMessagesKeepComing() {
        val me = net.deviceUser()
        val ann = net.person("ann@t.example", "Ann", "ann")
        val room = net.befriend(me, ann)
        val meId = me.currentUser!!.id
        val store = restoredStore()
        waitUntil("socket") { net.server.sockets(meId) == 1 }
        net.server.dropConnections()
        // The pause gives the old socket's close time to register, so the wait below is not met by
        // the stale count of 1.
        Thread.sleep(200)
        waitUntil("reconnect") { net.server.sockets(meId) == 1 }
        // This message is sent only after the reconnect, so it can only arrive over the new
        // socket.
        net.server.sendAs(ann.currentUser!!.id, room, "다시 연결")
        waitUntil("live message") { store.messages(room).any { it.body == "다시 연결" } }
    }

    @Test
    fun aRevokedSessionSignsOutWithTheServersNotice() {
        val me = net.deviceUser()
        val store = restoredStore()
        val meId = me.currentUser!!.id
        waitUntil("socket") { net.server.sockets(meId) == 1 }
        // The server pushes an unauthorized frame to the open socket, and the store is expected to
        // sign out from that alone.
        net.server.revokeSessions(meId)
        waitUntil("session lost") { store.session == null }
        assertEquals("로그인이 필요합니다.", store.notice)
        assertNull(saved)
    }
}
