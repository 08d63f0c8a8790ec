/*
 * Exercises the chat list, new chats, the chat room and sending, all through the launched
 * MainActivity under Robolectric. Each test seeds people, friendships, rooms and messages through
 * the net rule and the seeded users' own clients. It then opens the chats tab with chatTab, which
 * also sets scenario, and steers the screens by text and content description. The helpers store,
 * offline and pickPhoto reach into the running activity, so they only work after chatTab. Results
 * are checked on screen and also read back from the server through another user's client. offline
 * cuts the app's socket, so changes arrive only by pulling a list or by sending.
 */
package com.obbero.chat

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeUp
import androidx.lifecycle.ViewModelProvider
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.robolectric.annotation.GraphicsMode
import com.obbero.chat.data.ChatStore
import com.obbero.chat.data.ChatTime
import java.time.Instant
import org.robolectric.Shadows.shadowOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The chat list, a new chat, the chat room and sending, driven through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class ChatJobsTest {
    @get:Rule
    val net = ServerRule()

    @get:Rule
    val ui = createEmptyComposeRule()

    /**
     * Checks at once, without waiting. It matches the whole text, so seen("m5") does not match
     * m55.
     */
    private fun seen(text: String) = ui.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * Unread badges, marks and icon buttons are found by their content description rather than
     * their text.
     */
    private fun described(text: String) = ui.onAllNodesWithContentDescription(text).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = ui.waitUntil(10_000) { seen(text) }
    private fun waitGone(text: String) = ui.waitUntil(10_000) { !seen(text) }
    /**
     * Returns the node's top edge in root coordinates, which the tests compare to check order on
     * screen. It fails unless exactly one node shows the text.
     */
    private fun top(text: String) = ui.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top
    /**
     * Long-presses the row to open its menu, waits for the item to show, then taps it.
     */
    private fun menu(row: String, item: String) {
        ui.onNodeWithText(row).performTouchInput { longClick() }
        waitFor(item)
        ui.onNodeWithText(item).performClick()
    }

    /** Opens the new-chat sheet and drags it up to its full height, as a user would on a small screen. */
    private fun newChat() {
        // The button's content description and the sheet's title share the text 새 대화. Swiping up
        // on the title expands the sheet.
        ui.onNodeWithContentDescription("새 대화").performClick()
        waitFor("새 대화")
        ui.onNodeWithText("새 대화").performTouchInput { swipeUp() }
    }

    private fun sheetTap(text: String) {
        // Scrolls the one scrollable node inside the dialog until a node with the text exists,
        // since rows far down the sheet may not be composed yet. The click then finds that node by
        // its text.
        ui.onNode(hasScrollAction() and hasAnyAncestor(isDialog())).performScrollToNode(hasText(text))
        ui.onNodeWithText(text).performClick()
    }

    /**
     * Set by chatTab. store, offline and pickPhoto read it.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    /** Cuts the app's socket, so only a refresh or a send learns what happens next. */
    private fun offline() = store().client.disconnect()

    private fun store(): ChatStore {
        lateinit var store: ChatStore
        // onActivity runs the block before it returns, so store is assigned by the time it is
        // returned. ViewModelProvider yields the ChatStore scoped to the activity.
        scenario.onActivity { store = ViewModelProvider(it)[ChatStore::class.java] }
        return store
    }

    private fun chatTab() {
        scenario = launchApp()
        waitFor("채팅")
        // Taps the chats tab so the chat list shows, whichever tab the app opens on.
        ui.onNodeWithText("채팅").performClick()
    }

    private fun openRoom(name: String) {
        waitFor(name)
        ui.onNodeWithText(name).performClick()
        // A room counts as open once the composer's 메시지 text shows.
        waitFor("메시지")
    }

    /** Picks a JPEG through the photo picker the composer launches. */
    private fun pickPhoto() {
        val file = File(app.cacheDir, "p.jpg")
        file.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        ui.onNodeWithContentDescription("사진").performClick()
        // Lets the click launch the picker, so the started intent has been recorded before it is
        // answered.
        ui.waitForIdle()
        scenario.onActivity { a ->
            shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        // ✕ shows once a photo is attached to the composer, and sending removes it.
        waitFor("✕")
    }

    @Test
    fun chatListSearchesBadgesPinsMutesRefreshesLeavesAndEmpties() {
        val me = net.deviceUser()
        val ann = net.person("ann@t.example", "Ann", "ann")
        val bob = net.person("bob@t.example", "Bob", "bob")
        val a = net.befriend(me, ann)
        val b = net.befriend(me, bob)
        // Ann sends two messages, and the last one overall, while Bob sends one.
        runBlocking { ann.sendMessage(a, ann.newId(), "안녕"); bob.sendMessage(b, bob.newId(), "반가워"); ann.sendMessage(a, ann.newId(), "잘 지내?") }
        chatTab()
        waitFor("잘 지내?")
        // Unread counts are two for Ann and one for Bob. Ann's newer last message puts her row
        // above Bob's.
        assertTrue(described("안 읽음 2") && described("안 읽음 1"))
        assertTrue(top("Ann") < top("Bob"))

        // On the chat list, the search field is the only node that accepts text.
        ui.onNode(hasSetTextAction()).performTextInput("bo")
        waitGone("Ann")
        assertTrue(seen("Bob"))
        ui.onNode(hasSetTextAction()).performTextReplacement("zz")
        waitFor("해당하는 대화가 없습니다.")
        ui.onNode(hasSetTextAction()).performTextClearance()
        waitFor("Ann")

        // Unseen while the socket is down; pulling the list fetches it, and the pin and mute come back from the server.
        // Down first, so no reload that the pin's or mute's change event starts can land after the pull with older counts.
        offline()
        menu("Bob", "상단 고정")
        menu("Ann", "알림 끄기")
        // Pinning Bob moves his row above Ann's, even though Ann's message is newer.
        ui.waitUntil(10_000) { described("고정됨") && described("알림 꺼짐") && top("Bob") < top("Ann") }
        // The server must hold both flags before the pull, so the refreshed list still shows them.
        waitUntil("saved") { runBlocking { me.conversations() }.count { it.pinned || it.muted } == 2 }
        runBlocking { ann.sendMessage(a, ann.newId(), "못 본 소식") }
        // Pulls the list down to refresh it.
        ui.onNode(hasScrollAction()).performTouchInput { swipeDown() }
        // Ann's third unread message arrives only through the pull, and the pinned and muted marks
        // survive it.
        ui.waitUntil(10_000) { seen("못 본 소식") && described("안 읽음 3") && described("고정됨") && described("알림 꺼짐") }

        ui.onNodeWithText("Ann").performClick()
        waitFor("안녕")
        ui.onNodeWithContentDescription("뒤로").performClick()
        waitFor("Bob")
        // Opening Ann's room reads her messages, so her badge of three clears.
        ui.waitUntil(10_000) { !described("안 읽음 3") }

        // Each leave asks for confirmation, and the dialog's button reads the same as the menu
        // item.
        menu("Bob", "나가기")
        waitFor("대화방을 나갈까요?")
        ui.onNodeWithText("나가기").performClick()
        waitGone("Bob")
        menu("Ann", "나가기")
        waitFor("대화방을 나갈까요?")
        ui.onNodeWithText("나가기").performClick()
        // With the last room left, the empty list shows a start button that opens the new-chat
        // sheet.
        waitFor("대화 시작")
        ui.onNodeWithText("대화 시작").performClick()
        waitFor("새 대화")
    }

    @Test
    fun newChatOpensADirectRoomOrAGroupWithTheSuggestedTitle() {
        val me = net.deviceUser()
        val ann = net.person("ann@t.example", "Ann", "ann")
        val bob = net.person("bob@t.example", "Bob", "bob")
        net.befriend(me, ann)
        net.befriend(me, bob)
        chatTab()
        newChat()
        // The handle nobody matches no one, so the sheet reports that no such handle exists.
        ui.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("nobody")
        ui.onNodeWithText("다음").performClick()
        waitFor("해당하는 아이디가 없습니다.")
        ui.onNodeWithText("@ann").performClick()
        sheetTap("대화")
        waitFor("메시지")
        // A direct room is titled with the friend's name and does not show the handle.
        assertTrue(seen("Ann") && !seen("@ann"))
        ui.onNodeWithContentDescription("뒤로").performClick()

        newChat()
        waitFor("@ann")
        ui.onNodeWithText("@ann").performClick()
        ui.onNodeWithText("@bob").performClick()
        // With two people picked, the title is suggested by joining their names with a comma and a
        // space.
        waitFor("Ann, Bob")
        sheetTap("만들기")
        waitFor("메시지")
        val group = runBlocking { ann.conversations() }.single { it.type == "group" }
        assertEquals("Ann, Bob", group.title)
        // There are three members: the device user, Ann and Bob.
        assertEquals(3, group.members.size)
    }

    @Test
    fun aNewGroupTakesAtMostTwentyPeople() {
        val me = net.deviceUser()
        // Creates 20 friends named P01 to P20, with handles p01 to p20, each befriended by the
        // device user.
        val people = (1..20).map { net.person("p$it@t.example", "P%02d".format(it), "p%02d".format(it)).also { p -> net.befriend(me, p) } }
        chatTab()
        newChat()
        waitFor("@p01")
        (1..20).forEach { sheetTap("@p%02d".format(it)) }
        assertTrue(seen("최대 20명까지 대화할 수 있습니다."))
        sheetTap("만들기")
        waitFor("메시지")
        val group = runBlocking { people[0].conversations() }.single { it.type == "group" }
        assertEquals(20, group.members.size)
        assertTrue(group.members.none { it.userId == people[19].currentUser!!.id })
        // The suggested title starts with the first names and stays within 40 characters.
        assertTrue(group.title!!.startsWith("P01, P02") && group.title!!.length <= 40)
    }

    @Test
    fun chatRoomShowsOldestFirstLoadsOlderMarksReadsShowsTypingOpensLinksAndJumps() {
        val me = net.deviceUser()
        val ann = net.person("ann@t.example", "Ann", "ann")
        val room = net.befriend(me, ann)
        val annId = ann.currentUser!!.id
        (1..55).forEach { net.server.sendAs(annId, room, "m$it") }
        // Opening the room syncs from 1 ms before its newest message: the older ones must predate that, or all arrive at once.
        Thread.sleep(5)
        net.server.sendAs(annId, room, "https://example.com/a")
        chatTab()
        openRoom("Ann")
        val list = ui.onNode(hasScrollToIndexAction())
        // Runs the UI to idle on each poll, until the store holds at least 50 messages for the
        // room.
        ui.waitUntil(10_000) { ui.waitForIdle(); store().messages(room).size >= 50 }
        list.performScrollToNode(hasText("m55"))
        // The oldest message comes first: m55 sits above the later link.
        assertTrue(top("m55") < top("https://example.com/a"))
        ui.onNodeWithText("https://example.com/a").performClick()
        // Tapping the link starts an activity for its URL, which Robolectric records on the
        // application.
        assertEquals("https://example.com/a", shadowOf(app as Application).nextStartedActivity.dataString)

        ui.onNode(hasSetTextAction()).performTextInput("내 말")
        ui.onNodeWithContentDescription("보내기").performClick()
        list.performScrollToNode(hasText("내 말"))
        waitFor("1")
        runBlocking { ann.read(room, ann.messages(room, null, null).last().seq) }
        // The 1 beside the sent message goes away once Ann marks the room read up to its last
        // message.
        waitGone("1")

        runBlocking { ann.connect() }
        // The typing signal is sent again on every poll, so one sent before the room listens
        // cannot fail the test.
        ui.waitUntil(10_000) { ann.sendTyping(room, true); seen("Ann님이 입력 중") }

        list.performScrollToIndex(0)
        waitFor("이전 메시지")
        // The room holds 56 messages. If exactly 50 are loaded, the oldest six, m1 to m6, are
        // still missing.
        assertTrue(!seen("m5"))
        ui.onNodeWithText("이전 메시지").performClick()
        waitGone("이전 메시지")
        list.performScrollToNode(hasText("m1"))
        // Today's day header sits above the oldest message.
        assertTrue(top(ChatTime.dayHeader(Instant.now())) < top("m1"))

        // Missed while the socket is down: pulling the room fetches it, and the jump button reaches it.
        offline()
        net.server.sendAs(annId, room, "새 글")
        // Scrolls to the top and pulls down, which fetches the missed message. It lands out of
        // view, so the jump notice shows, and tapping it brings the newest into view.
        list.performScrollToIndex(0)
        list.performTouchInput { swipeDown() }
        waitFor("有新消息，点击跳到底部")
        ui.onNodeWithText("有新消息，点击跳到底部").performClick()
        waitFor("새 글")
        ui.onNodeWithText("새 글").assertIsDisplayed()
    }

    @Test
    fun typingOrSendingFromOlderHistoryReturnsToTheLatestMessage() {
        val me = net.deviceUser()
        val ann = net.person("ann@t.example", "Ann", "ann")
        val room = net.befriend(me, ann)
        (1..30).forEach { net.server.sendAs(ann.currentUser!!.id, room, "m$it") }
        chatTab()
        openRoom("Ann")
        val list = ui.onNode(hasScrollToIndexAction())
        // Waits until all 30 messages are loaded.
        ui.waitUntil(10_000) { ui.waitForIdle(); store().messages(room).size == 30 }
        // Focuses the field first, then scrolls up into older history.
        ui.onNode(hasSetTextAction()).performClick()
        list.performScrollToIndex(0)
        ui.onNode(hasSetTextAction()).performTextInput("내 말")
        ui.waitForIdle()
        // Typing alone brings the list back to the latest message.
        ui.onNodeWithText("m30").assertIsDisplayed()
        list.performScrollToIndex(0)
        // Sending from older history also scrolls to the sent message.
        ui.onNodeWithContentDescription("보내기").performClick()
        waitFor("내 말")
        ui.waitForIdle()
        ui.onNodeWithText("내 말").assertIsDisplayed()
    }

    @Test
    fun theComposerGivesWayToItsReason() {
        val me = net.deviceUser()
        // All three are befriended, and Cat then makes the group 모임 with the device user in it.
        val (_, bob, cat) = listOf("Ann", "Bob", "Cat").map { net.person("$it@t.example", it, it.lowercase()).also { p -> net.befriend(me, p) } }
        val meId = me.currentUser!!.id
        val group = runBlocking { cat.createGroup("모임", listOf(meId)) }
        chatTab()
        fun open(row: String) {
            // The list is showing once the new-chat button is.
            ui.waitUntil(10_000) { described("새 대화") }
            ui.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(row)).also { ui.onNodeWithText(row).performClick() }
            ui.waitUntil(10_000) { described("대화 정보") }
        }
        // The reason must replace the composer, whose 메시지 text is gone. Going back then returns to
        // the list.
        fun blocked(reason: String) { ui.waitUntil(10_000) { seen(reason) && !seen("메시지") }; ui.onNodeWithContentDescription("뒤로").performClick() }

        newChat()
        // Opens a chat with talk_notice, which shows that it takes no messages.
        ui.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("talk_notice")
        ui.onNodeWithText("다음").performClick()
        waitFor("@talk_notice")
        sheetTap("대화")
        blocked("이 서비스는 메시지를 받지 않습니다.")
        open("Bob")
        waitFor("메시지")
        // Bob unfriends the device user while the room is open, and the composer gives way.
        runBlocking { bob.removeFriend(meId) }
        blocked("대화를 이어갈 수 없음")
        open("모임")
        waitFor("메시지")
        // Cat removes the device user from the group, which then shows as a room that was left.
        runBlocking { cat.removeMember(group, meId) }
        blocked("나간 대화방")
        open("Ann")
        ui.onNodeWithContentDescription("대화 정보").performClick()
        // The block button is far down the info screen. The confirmation button also reads 차단, so
        // it is picked inside the dialog.
        ui.onNode(hasScrollAction()).performScrollToNode(hasText("차단"))
        ui.onNodeWithText("차단").performClick()
        waitFor("차단할까요?")
        ui.onNode(hasText("차단") and hasAnyAncestor(isDialog())).performClick()
        ui.onNodeWithContentDescription("뒤로").performClick()
        // Back in Ann's room, the blocked-user notice replaces the composer.
        ui.waitUntil(10_000) { seen("차단한 사용자") && !seen("메시지") }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun sendsTextAReplyAndAPhoto() {
        val me = net.deviceUser()
        val ann = net.person("ann@t.example", "Ann", "ann")
        val room = net.befriend(me, ann)
        net.server.sendAs(ann.currentUser!!.id, room, "질문")
        chatTab()
        openRoom("Ann")
        ui.onNode(hasSetTextAction()).performTextInput("안녕하세요")
        ui.onNodeWithContentDescription("보내기").performClick()
        menu("질문", "답장")
        // The reply preview shows the sender's name and the quoted text.
        waitFor("Ann: 질문")
        ui.onNode(hasSetTextAction()).performTextInput("답이에요")
        ui.onNodeWithContentDescription("보내기").performClick()
        pickPhoto()
        ui.onNodeWithContentDescription("보내기").performClick()
        waitGone("✕")
        // Fetches again on every call, so each poll sees the server's current state.
        val mine = { runBlocking { ann.messages(room, null, null) }.filter { it.senderId == me.currentUser!!.id } }
        waitUntil("sent") { mine().size == 3 }
        // The server holds the text, then the reply, then the photo, whose body is null.
        assertEquals(listOf("안녕하세요", "답이에요", null), mine().map { it.body })
        // A photo without a caption shows no text under it ("사진" is only its stand-in in previews).
        assertTrue(mine().last().imageUrl != null && seen("Ann: 질문") && !seen("사진"))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aFailedTextOrPhotoIsMarkedAndSentAgainOnRetry() {
        val me = net.deviceUser()
        val bob = net.person("bob@t.example", "Bob", "bob")
        val room = net.befriend(me, bob)
        val meId = me.currentUser!!.id
        chatTab()
        openRoom("Bob")
        // Goes offline first, so the failures surface only through the sends.
        offline()
        // Bob's unfriending makes both the text and the photo fail.
        runBlocking { bob.removeFriend(meId) }
        ui.onNode(hasSetTextAction()).performTextInput("거기 있어?")
        ui.onNodeWithContentDescription("보내기").performClick()
        pickPhoto()
        ui.onNodeWithContentDescription("보내기").performClick()
        ui.waitUntil(10_000) { ui.onAllNodesWithText("전송 실패").fetchSemanticsNodes().size == 2 }

        // Bob opens the chat again, so the room takes messages once more.
        runBlocking { bob.createDirect(meId) }
        // Taps the first retry button twice, waiting for idle after each tap, once for each failed
        // message.
        repeat(2) { ui.onAllNodesWithText("다시 보내기").onFirst().performClick(); ui.waitForIdle() }
        val mine = { runBlocking { bob.messages(room, null, null) }.filter { it.senderId == meId } }
        waitUntil("resent") { mine().size == 2 }
        assertEquals(listOf("거기 있어?", null), mine().map { it.body })
        // The photo was resent with an image, and no failure mark is left.
        assertTrue(mine().last().imageUrl != null && !seen("전송 실패"))
    }
}
