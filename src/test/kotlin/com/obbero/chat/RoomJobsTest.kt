/*
 * Holds UserDrivenTest, the base the job tests share, and RoomJobsTest, which checks the message
 * menu, the photo viewer and chat info. The base owns the ServerRule and an empty compose rule,
 * and gives waits of up to 15 seconds plus short moves such as opening a room or its info screen.
 * It also seeds the device user and friends, and reads the server's view of rooms and messages
 * through other clients. Each test seeds a room, launches the app, acts on the screen, then waits
 * until another member's client or a fresh login sees the change. Photo tests register
 * content-resolver streams on Robolectric's shadow resolver to catch or fail a save.
 */
package com.obbero.chat

import android.app.Activity
import android.content.ContentUris
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import com.obbero.chat.data.ChatClient
import com.obbero.chat.data.ChatStore
import com.obbero.chat.model.ApiException
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** What the job tests share: the stand-in, the screen and a user's moves. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class UserDrivenTest {
    @get:Rule val net = ServerRule()
    @get:Rule val ui = createEmptyComposeRule()

    /**
     * Matches the whole text in the merged tree.
     */
    fun seen(text: String) = ui.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    fun waitFor(text: String) = ui.waitUntil(15_000) { seen(text) }
    fun until(done: () -> Boolean) = ui.waitUntil(15_000, done)
    /**
     * Fails when more than one node has the text; confirm and scrollTap cover the cases with
     * duplicates or off-screen rows.
     */
    fun tap(text: String) = ui.onNodeWithText(text).performClick()
    fun press(description: String) = ui.onNodeWithContentDescription(description).performClick()
    fun confirm(action: String) = ui.onAllNodesWithText(action).onLast().performClick()
    fun scrollTap(text: String) { ui.onNode(hasScrollAction()).performScrollToNode(hasText(text)); tap(text) }
    // On the chats tab its title says "채팅" too.
    fun openRoom(title: String) { waitFor("채팅"); confirm("채팅"); waitFor(title); tap(title) }
    fun info(title: String) { openRoom(title); press("대화 정보") }
    /**
     * Throws if the client's room list lacks the id.
     */
    fun ChatClient.room(id: String) = runBlocking { conversations() }.first { it.id == id }
    fun ChatClient.texts(room: String) = runBlocking { messages(room, null, null) }
    val ChatClient.id get() = currentUser!!.id
    /**
     * A fresh login with its own memory tokens, so reads show what the server keeps for the device
     * user rather than the app's screen.
     */
    fun mine() = ChatClient(MemoryTokens()).apply { runBlocking { login("me@t.example", PASSWORD) } }
    // The device's user and a friend, with their room.
    fun meAndAnn() = net.deviceUser().let { me -> people("ann")[0].let { Triple(me, it, net.befriend(me, it)) } }
    fun people(vararg names: String) = names.map { net.person("$it@t.example", it.replaceFirstChar(Char::uppercase), it) }
    /**
     * A 40x30 JPEG; the native graphics mode on this class gives it real image bytes.
     */
    fun jpeg() = ByteArrayOutputStream().also { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
}

/** The message menu, the photo viewer and the chat info. */
@RunWith(RobolectricTestRunner::class)
class RoomJobsTest : UserDrivenTest() {
    /**
     * A long press opens the message menu.
     */
    private fun menuOf(text: String) = ui.onNodeWithText(text).performTouchInput { longClick() }
    /**
     * A member has left once leftAt is set.
     */
    private fun ChatClient.left(room: String, userId: String) = room(room).members.first { it.userId == userId }.leftAt != null

    @Test
    fun messageMenuRepliesRevokesReportsAndHides() {
        val (me, ann, room) = meAndAnn()
        runBlocking { me.sendMessage(room, me.newId(), "내 글") }
        net.server.sendAs(ann.id, room, "안녕")
        launchApp().use {
            openRoom("Ann"); waitFor("안녕")
            menuOf("안녕"); waitFor("답장")
            // The message is Ann's, so the menu offers no recall action.
            assertFalse(seen("보내기 취소"))
            tap("답장"); waitFor("Ann: 안녕")
            ui.onNodeWithText("메시지").performTextInput("응"); press("보내기")
            until { ann.texts(room).any { it.body == "응" } }
            // Now quoted by the sent bubble.
            waitFor("Ann: 안녕")
            menuOf("내 글"); waitFor("보내기 취소"); tap("보내기 취소")
            waitFor("삭제된 메시지입니다.")
            // The device user's own message went first and so has seq 1. After recall, other
            // members see it as type "deleted".
            assertEquals("deleted", ann.texts(room).first { it.seq == 1 }.type)
            menuOf("안녕"); waitFor("신고"); tap("신고"); waitFor("신고하기"); tap("신고하기")
            until { !seen("신고하기") }
            menuOf("안녕"); waitFor("나만 숨기기"); tap("나만 숨기기")
            until { !seen("안녕") }
            // Hiding acts only for the device user, so the fresh login's message list must also
            // lack it.
            until { mine().texts(room).none { it.body == "안녕" } }
        }
    }

    // A save inserts row 1 of the activity's new resolver.
    private fun openViewer(saveTo: (Uri) -> Unit): ByteArray {
        val (_, ann, room) = meAndAnn()
        val photo = jpeg()
        runBlocking { ann.sendImages(room, ann.newId(), photo, 40, 30) }
        // The shadow resolver routes what is written to that Uri into the stream or supplier the
        // caller registers.
        saveTo(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1))
        launchApp()
        openRoom("Ann")
        val photos = { ui.onAllNodesWithContentDescription("사진") }
        // The message's photo and the composer's picker, then the viewer's photo alone.
        until { photos().fetchSemanticsNodes().size == 2 }
        photos().onFirst().performClick()
        until { photos().fetchSemanticsNodes().size == 1 }
        return photo
    }

    // The photo fills the width: a zoom moves its left edge out by (scale - 1) half widths.
    private fun zoomAfter(from: Float, to: Float): Float {
        ui.onRoot().performTouchInput { pinch(center - Offset(from, 0f), center - Offset(to, 0f), center + Offset(from, 0f), center + Offset(to, 0f)) }
        // For example, a left edge at minus half the width gives 1 - (-1) = 2.
        return ui.onNodeWithContentDescription("사진").fetchSemanticsNode().run { 1 - positionInRoot.x / (size.width / 2f) }
    }

    @Test
    fun photoOpensInTheViewerZoomsAndSavesToTheDevice() {
        val saved = ByteArrayOutputStream()
        val photo = openViewer { shadowOf(app.contentResolver).registerOutputStream(it, saved) }
        // The pinch spans 100 px at the start and 200 px at the end, a factor of 2. The check
        // allows less than that.
        assertTrue(zoomAfter(50f, 100f) > 1.5f)
        tap("저장")
        until { saved.size() > 0 }
        assertArrayEquals(photo, saved.toByteArray())
    }

    @Test
    fun viewerZoomStaysWithinOneAndFourTimesAndAFailedSaveIsShown() {
        openViewer { shadowOf(app.contentResolver).registerOutputStreamSupplier(it) { throw FileNotFoundException() } }
        // Going from 20 to 140 is a factor of 7, which stops at 4. Going back by a factor of 1/7
        // would give 4/7, which stops at 1.
        assertEquals(4f, zoomAfter(20f, 140f), 0.05f)
        assertEquals(1f, zoomAfter(140f, 20f), 0.05f)
        tap("저장"); waitFor("저장하지 못했습니다.")
    }

    @Test
    fun groupOwnerRenamesSetsPhotoRemovesInvitesMutesPinsAndLeaves() {
        val me = net.deviceUser()
        val (ann, bob, carl) = people("ann", "bob", "carl")
        listOf(ann, bob, carl).forEach { net.befriend(me, it) }
        val room = runBlocking { me.createGroup("팀", listOf(ann.id, bob.id)) }
        val pick = Uri.parse("content://test/photo.jpg")
        // The picker's answer points at this Uri, and the resolver serves a fresh JPEG from it.
        shadowOf(app.contentResolver).registerInputStreamSupplier(pick) { ByteArrayInputStream(jpeg()) }
        launchApp().use { scenario ->
            info("팀"); waitFor("방 제목")
            ui.onNode(hasSetTextAction()).performTextReplacement("새 팀"); tap("저장")
            until { ann.room(room).title == "새 팀" }
            press("방 사진")
            scenario.onActivity { a ->
                shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(pick))
                // The picked photo must be stored on the room in the activity's ChatStore.
                assertNotNull(ViewModelProvider(a)[ChatStore::class.java].conversation(room)!!.photoJpeg)
            }
            // Picks the remove button in Bob's row, not in any other member's row.
            ui.onNode(hasText("내보내기") and hasAnyAncestor(hasText("Bob"))).performClick()
            until { ann.left(room, bob.id) && !seen("Bob") }
            tap("+ 멤버 초대"); waitFor("Carl"); tap("Carl"); tap("초대")
            until { ann.room(room).members.any { it.userId == carl.id } }
            scrollTap("알림"); scrollTap("상단 고정")
            until { mine().room(room).let { it.muted && it.pinned } }
            scrollTap("나가기"); waitFor("대화방을 나갈까요?"); confirm("나가기")
            // After leaving, the app returns to the main screen showing "친구".
            until { ann.left(room, me.id) && seen("친구") }
        }
    }

    @Test
    fun invitingStopsAtTwentyMembers() {
        val me = net.deviceUser()
        // Names run p01 to p20, shown as P01 to P20.
        val all = people(*Array(20) { "p%02d".format(it + 1) })
        all.forEach { net.befriend(me, it) }
        // 18 friends plus the owner make 19 members, so inviting two more would exceed 20.
        val room = runBlocking { me.createGroup("스물", all.take(18).map { it.id }) }
        launchApp().use {
            info("스물"); scrollTap("+ 멤버 초대"); waitFor("P19")
            tap("P19"); tap("P20")
            ui.onNodeWithText("초대").assertIsNotEnabled()
            assertTrue(seen("최대 20명까지 대화할 수 있습니다."))
            // Dropping P20 leaves one invitee, bringing the room to exactly 20 active members.
            tap("P20"); tap("초대")
            until { all[0].room(room).members.count { it.leftAt == null } == 20 }
            ui.onNode(hasScrollAction()).performScrollToNode(hasText("인원 상한은 20명입니다."))
            // At 20 members the invite button is gone and the limit note shows instead.
            assertFalse(seen("+ 멤버 초대"))
        }
    }

    @Test
    fun directInfoClearsAndBlocksOfficialInfoFoldsItsBioAndAnotherOwnersGroupIsReadOnly() {
        val (me, ann, room) = meAndAnn()
        net.server.sendAs(ann.id, room, "안녕")
        runBlocking { me.follow("oa-notice"); ann.createGroup("앤의 방", listOf(me.id)) }
        // Gives the code of the ApiException from Ann's friend request, or null when the request
        // succeeds.
        val refusal = { (runCatching { runBlocking { ann.requestFriend(me.id, null) } }.exceptionOrNull() as ApiException?)?.code }
        launchApp().use {
            info("Ann"); waitFor("대화 내용 지우기")
            tap("대화 내용 지우기"); waitFor("대화 내용을 지울까요?"); confirm("지우기")
            until { mine().texts(room).isEmpty() }
            tap("차단"); waitFor("차단할까요?"); confirm("차단"); waitFor("차단 해제")
            // While blocked, Ann's request is refused with the code "blocked".
            assertEquals("blocked", refusal())
            tap("차단 해제"); waitFor("차단")
            until { refusal() == null }
            press("뒤로"); press("뒤로"); info("톡 공지"); waitFor("더보기")
            assertTrue(seen("이 서비스는 메시지를 받지 않습니다."))
            tap("더보기"); until { !seen("더보기") }
            press("뒤로"); press("뒤로"); info("앤의 방"); waitFor("Ann")
            // The group belongs to Ann, so renaming, removing and inviting are all absent for the
            // device user.
            assertFalse(seen("방 제목") || seen("내보내기") || seen("+ 멤버 초대"))
            ui.onNodeWithContentDescription("방 사진").assertDoesNotExist()
        }
    }
}
