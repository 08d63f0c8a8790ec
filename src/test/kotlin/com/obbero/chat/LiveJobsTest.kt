/*
 * Drives MainActivity under Robolectric against the ChatServer that ServerRule starts, and covers
 * settings, live updates and push. Each test first seeds users, friendships and rooms through
 * ChatClient calls. It then launches the app, which signs in with the session the device user left
 * in the app's token store. After that it alternates UI actions with reads of the server's records
 * until both agree. The helpers inherited from UserDrivenTest poll the semantics tree for up to 15
 * seconds, so a step waits for the screen instead of sleeping. The last test calls ChatStore and
 * DevicePush directly and starts no activity.
 */
package com.obbero.chat

import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.*
import androidx.test.core.app.ActivityScenario
import com.obbero.chat.data.ChatClient
import com.obbero.chat.data.ChatStore
import com.obbero.chat.push.DevicePush
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Settings, live updates over the socket and push. */
@RunWith(RobolectricTestRunner::class)
class LiveJobsTest : UserDrivenTest() {
    /**
     * Picks the i-th toggleable node in screen order. In the test below, index 0 is the switch
     * that drives push_enabled and index 1 is the one that drives preview_enabled.
     */
    private fun switch(i: Int) = ui.onAllNodes(isToggleable())[i]
    /**
     * Reads one option from the device record the server keeps for the device user, or null if
     * there is no record. The !! throws once that user no longer exists.
     */
    private fun device(key: String) = net.server.device(net.server.userId("me@t.example")!!)?.opt(key)
    /**
     * Waiting for "친구" makes sure the main screen is up before the settings icon is pressed.
     */
    private fun settings(row: String) { waitFor("친구"); press("설정"); waitFor(row); tap(row) }
    /**
     * Fills the editable fields in screen order (current, new, repeated) and submits. Replacement
     * rather than input lets a test call this several times without earlier text piling up.
     */
    private fun change(vararg texts: String) { texts.forEachIndexed { i, t -> ui.onAllNodes(hasSetTextAction())[i].performTextReplacement(t) }; tap("변경") }

    @Test
    fun settingsReachTheServerUnblockChangeThePasswordAndLogOut() {
        meAndAnn()
        launchApp().use { scenario ->
            waitFor("Ann"); tap("Ann"); waitFor("차단"); tap("차단"); confirm("차단"); waitFor("차단 해제")
            // Leaves the profile screen so the settings icon on the main screen can be reached.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            settings("차단한 계정"); waitFor("Ann"); tap("차단 해제"); waitFor("차단한 계정이 없습니다.")
            press("뒤로")
            switch(0).performClick()
            until { device("push_enabled") == false }
            // With push off, the preview switch cannot be changed.
            switch(1).assertIsNotEnabled()
            switch(0).performClick(); switch(1).performClick()
            until { device("push_enabled") == true && device("preview_enabled") == false }
            tap("Change password"); change(PASSWORD, "newpass123", "newpass123"); waitFor("비밀번호를 바꿨습니다.")
            // The login itself is the check: it throws if the server did not take the new
            // password.
            runBlocking { ChatClient(MemoryTokens()).login("me@t.example", "newpass123") }
            press("뒤로"); tap("Log out"); waitFor("로그아웃할까요?"); tap("로그아웃")
            // This text belongs to the login screen, so its appearance shows the session ended.
            waitFor("비밀번호를 잊었어요")
        }
    }

    /**
     * Every attempt uses a wrong current password, yet the first two show the mismatch and
     * strength messages. So those two checks come before the current password is checked.
     */
    @Test
    fun passwordChangeRefusesAMismatchAWeakOneAndAWrongCurrent() {
        net.deviceUser()
        launchApp().use {
            settings("Change password")
            change("nope1234", "newpass123", "newpass124"); waitFor("비밀번호가 서로 다릅니다.")
            change("nope1234", "short", "short"); waitFor("8자 이상, 영문과 숫자를 포함합니다.")
            change("nope1234", "newpass123", "newpass123"); waitFor("현재 비밀번호가 맞지 않습니다.")
        }
    }

    @Test
    fun deletingTheAccountAsksFirstThenSignsOut() {
        net.deviceUser()
        launchApp().use {
            settings("Delete account"); tap("계정 삭제"); waitFor("계정을 삭제할까요?"); tap("취소")
            // Cancelling leaves the account on the server.
            assertNotNull(net.server.userId("me@t.example"))
            tap("계정 삭제"); tap("삭제"); waitFor("비밀번호를 잊었어요")
            assertNull(net.server.userId("me@t.example"))
        }
    }

    @Test
    fun requestsRoomsMessagesReadsAndTypingArriveLiveAndALostSessionSignsOut() {
        val (me, ann, room) = meAndAnn()
        val (carl) = people("carl")
        runBlocking { ann.connect() }
        launchApp().use {
            // Waits until the app holds exactly one socket, so the events that follow have a live
            // connection to arrive on.
            waitFor("Ann"); until { net.server.sockets(me.id) == 1 }
            runBlocking { carl.requestFriend(me.id, null) }
            waitFor("Carl")
            tap("채팅"); waitFor("Ann")
            runBlocking { ann.createGroup("새 방", listOf(me.id)) }
            waitFor("새 방")
            tap("Ann"); waitFor("메시지")
            net.server.sendAs(ann.id, room, "실시간"); waitFor("실시간")
            ui.onNode(hasSetTextAction()).performTextInput("읽어 줘"); press("보내기")
            // Ann has not read it yet.
            waitFor("1")
            runBlocking { ann.read(room, ann.texts(room).maxOf { it.seq }) }
            until { !seen("1") }
            ann.sendTyping(room, true); waitFor("Ann님이 입력 중")
            // Revoking the user's sessions on the server must bring the app to its sign-in prompt
            // without any user action.
            net.server.revokeSessions(me.id); waitFor("로그인이 필요합니다.")
        }
    }

    @Test
    fun theTokenReachesTheServerAndATappedPushOpensItsRoomOnLaunchAndWhileRunning() {
        val (me, ann, room) = meAndAnn()
        // One kept before sign-in, then a new one.
        DevicePush.store(app, "tok-0")
        // The token is sent after sign-in and sent again when it changes while the app runs.
        launchApp().use { until { device("fcm_token") == "tok-0" }; DevicePush.store(app, "tok-1"); until { device("fcm_token") == "tok-1" } }
        // Posts as PushService would; gives the tap's intent.
        val tapped = { body: String ->
            val id = net.server.sendAs(ann.id, room, body)
            DevicePush.show(app, mapOf("conversation_id" to room, "message_id" to id, "title" to "Ann", "body" to body))
            shadowOf(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.last().contentIntent).savedIntent
        }
        // A cold start with the tapped intent opens the room straight away.
        ActivityScenario.launch<MainActivity>(tapped("첫 푸시")).use { waitFor("첫 푸시") }
        // Starts an activity with a plain launcher intent, then hands it the tapped intent through
        // newIntent, as happens while the app is already running.
        val running = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup()
        waitFor("Ann")
        running.newIntent(tapped("둘째 푸시")); waitFor("둘째 푸시")
    }

    @Test
    fun theSettingsDecideWhetherAndWhatAPushShows() {
        val manager = app.getSystemService(NotificationManager::class.java)!!
        // ChatStore is built from its factory with no activity, and its settings are the ones
        // DevicePush.show reads.
        val store = ChatStore.factory(app).create(ChatStore::class.java)
        val show = { DevicePush.show(app, mapOf("conversation_id" to "c1", "body" to "비밀")) }
        store.setPreview(false); show()
        // With preview off, the body "비밀" is replaced by the generic "새 메시지".
        assertEquals("새 메시지", shadowOf(manager).allNotifications.single().extras.getString("android.text"))
        // cancelAll clears the earlier notification, so the empty check only sees what the second
        // call posts.
        store.setNotifications(false); manager.cancelAll(); show()
        assertTrue(shadowOf(manager).allNotifications.isEmpty())
    }
}
