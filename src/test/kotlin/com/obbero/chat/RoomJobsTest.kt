package com.obbero.chat

import android.app.Activity
import android.content.ContentUris
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.obbero.chat.data.ChatClient
import com.obbero.chat.data.ChatStore
import com.obbero.chat.model.ApiException
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Jobs 17-19: the message menu, the photo viewer and the chat info. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RoomJobsTest {
    @get:Rule val net = ServerRule()
    @get:Rule val ui = createEmptyComposeRule()

    private fun seen(text: String) = ui.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = ui.waitUntil(15_000) { seen(text) }
    private fun until(done: () -> Boolean) = ui.waitUntil(15_000, done)
    private fun tap(text: String) = ui.onNodeWithText(text).performClick()
    private fun scrollTap(text: String) { ui.onNode(hasScrollAction()).performScrollToNode(hasText(text)); tap(text) }
    private fun menuOf(text: String) = ui.onNodeWithText(text).performTouchInput { longClick() }
    private fun openRoom(title: String) { waitFor("채팅"); tap("채팅"); waitFor(title); tap(title) }
    private fun ChatClient.rooms() = runBlocking { conversations() }
    private fun ChatClient.room(id: String) = rooms().first { it.id == id }
    private fun ChatClient.left(room: String, userId: String) = room(room).members.first { it.userId == userId }.leftAt != null
    private val ChatClient.id get() = currentUser!!.id
    // The device user's own view, through a second session.
    private fun mine() = ChatClient(MemoryTokens()).apply { runBlocking { login("me@t.example", PASSWORD) } }
    private fun people(vararg names: String) = names.map { net.person("$it@t.example", it.replaceFirstChar(Char::uppercase), it) }
    private fun store(s: ActivityScenario<MainActivity>): ChatStore { var st: ChatStore? = null; s.onActivity { st = ViewModelProvider(it)[ChatStore::class.java] }; return st!! }
    private fun jpeg() = ByteArrayOutputStream().also {
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(android.graphics.Color.RED) }.compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()

    @Test
    fun messageMenuRepliesHidesRevokesAndReports() {
        val me = net.deviceUser()
        val (ann) = people("ann")
        val room = net.befriend(me, ann)
        runBlocking { me.sendMessage(room, me.newId(), "내 글") }
        net.server.sendAs(ann.id, room, "안녕")
        launchApp().use {
            openRoom("Ann"); waitFor("안녕")
            menuOf("안녕"); waitFor("답장")
            assertFalse(seen("보내기 취소"))
            tap("답장"); waitFor("Ann: 안녕")
            ui.onNodeWithText("메시지").performTextInput("응")
            ui.onNodeWithContentDescription("보내기").performClick()
            until { runBlocking { ann.messages(room, null, null) }.any { it.body == "응" } }
            // The composer's preview is gone; the sent bubble quotes the message.
            waitFor("Ann: 안녕")

            menuOf("내 글"); waitFor("보내기 취소"); tap("보내기 취소")
            waitFor("삭제된 메시지입니다.")
            assertEquals("deleted", runBlocking { ann.messages(room, null, null) }.first { it.seq == 1 }.type)

            menuOf("안녕"); waitFor("신고"); tap("신고")
            waitFor("신고하기"); tap("신고하기")
            until { !seen("신고하기") }

            menuOf("안녕"); waitFor("나만 숨기기"); tap("나만 숨기기")
            until { !seen("안녕") }
            until { runBlocking { mine().messages(room, null, null) }.none { it.body == "안녕" } }
        }
    }

    private fun viewPhoto(saveTo: (Uri) -> Unit): ByteArray {
        val me = net.deviceUser()
        val (ann) = people("ann")
        val room = net.befriend(me, ann)
        val photo = jpeg()
        runBlocking { ann.sendImages(room, ann.newId(), photo, 40, 30) }
        // The activity's resolver is new: its first insert is row 1.
        saveTo(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1))
        return photo
    }

    private fun openViewer() {
        openRoom("Ann")
        until { ui.onAllNodesWithContentDescription("사진").fetchSemanticsNodes().size == 2 }
        ui.onAllNodesWithContentDescription("사진").onFirst().performClick()
        waitFor("저장")
        until { ui.onAllNodesWithContentDescription("사진").fetchSemanticsNodes().size == 1 }
    }

    // The photo fills the width; zooming around the centre moves its left edge out by (scale - 1) half widths.
    private fun zoomAfter(from: Float, to: Float): Float {
        val node = ui.onNodeWithContentDescription("사진")
        // Pinched on the screen, inside it: the photo's own coordinates are zoomed.
        ui.onRoot().performTouchInput { pinch(center - Offset(from, 0f), center - Offset(to, 0f), center + Offset(from, 0f), center + Offset(to, 0f)) }
        ui.waitForIdle()
        return node.fetchSemanticsNode().run { 1 - positionInRoot.x / (size.width / 2f) }
    }

    @Test
    fun photoOpensInTheViewerZoomsAndSavesToTheDevice() {
        val saved = ByteArrayOutputStream()
        val photo = viewPhoto { shadowOf(app.contentResolver).registerOutputStream(it, saved) }
        launchApp().use {
            openViewer()
            assertTrue(zoomAfter(50f, 100f) > 1.5f)
            tap("저장")
            until { saved.size() > 0 }
            assertArrayEquals(photo, saved.toByteArray())
            assertEquals("image/jpeg", shadowOf(app.contentResolver).insertStatements.last().contentValues.getAsString("mime_type"))
            assertFalse(seen("저장하지 못했습니다."))
        }
    }

    @Test
    fun viewerZoomStaysWithinOneAndFourTimesAndAFailedSaveIsShown() {
        viewPhoto { shadowOf(app.contentResolver).registerOutputStreamSupplier(it) { throw FileNotFoundException() } }
        launchApp().use {
            openViewer()
            assertEquals(4f, zoomAfter(20f, 140f), 0.05f)
            assertEquals(1f, zoomAfter(140f, 20f), 0.05f)
            tap("저장")
            waitFor("저장하지 못했습니다.")
        }
    }

    @Test
    fun groupOwnerRenamesSetsPhotoRemovesInvitesMutesPinsAndLeaves() {
        val me = net.deviceUser()
        val (ann, bob, carl) = people("ann", "bob", "carl")
        listOf(ann, bob, carl).forEach { net.befriend(me, it) }
        val room = runBlocking { me.createGroup("팀", listOf(ann.id, bob.id)) }
        val pick = Uri.parse("content://test/photo.jpg")
        shadowOf(app.contentResolver).registerInputStreamSupplier(pick) { ByteArrayInputStream(jpeg()) }
        launchApp().use { scenario ->
            openRoom("팀")
            ui.onNodeWithContentDescription("대화 정보").performClick()
            waitFor("방 제목")
            ui.onNode(hasSetTextAction()).performTextReplacement("새 팀")
            tap("저장")
            until { ann.room(room).title == "새 팀" }

            ui.onNodeWithContentDescription("방 사진").performClick()
            scenario.onActivity { a ->
                shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(pick))
            }
            until { store(scenario).conversation(room)?.photoJpeg != null }

            ui.onNode(hasText("내보내기") and hasAnyAncestor(hasText("Bob"))).performClick()
            until { ann.left(room, bob.id) }
            until { !seen("Bob") }

            tap("+ 멤버 초대"); waitFor("Carl"); tap("Carl"); tap("초대")
            until { carl.rooms().any { it.id == room } }
            waitFor("Carl")

            scrollTap("알림"); scrollTap("상단 고정")
            until { mine().room(room).let { it.muted && it.pinned } }

            scrollTap("나가기"); waitFor("대화방을 나갈까요?")
            ui.onAllNodesWithText("나가기").onLast().performClick()
            until { ann.left(room, me.id) }
            waitFor("친구")
        }
    }

    private fun info(title: String) { openRoom(title); ui.onNodeWithContentDescription("대화 정보").performClick() }
    private fun confirm(action: String) = ui.onAllNodesWithText(action).onLast().performClick()

    @Test
    fun directInfoClearsBlocksAndUnblocks() {
        val me = net.deviceUser()
        val (ann) = people("ann")
        val room = net.befriend(me, ann)
        net.server.sendAs(ann.id, room, "안녕")
        val refused = { runCatching { runBlocking { ann.requestFriend(me.id, null) } }.exceptionOrNull()?.let { (it as ApiException).code } }
        launchApp().use {
            info("Ann"); waitFor("대화 내용 지우기")
            tap("대화 내용 지우기"); waitFor("대화 내용을 지울까요?"); confirm("지우기")
            until { runBlocking { mine().messages(room, null, null) }.isEmpty() }
            tap("차단"); waitFor("차단할까요?"); confirm("차단")
            waitFor("차단 해제")
            assertEquals("blocked", refused())
            tap("차단 해제"); waitFor("차단")
            until { refused() == null }
            ui.onNodeWithContentDescription("뒤로").performClick()
            until { !seen("대화 정보") && seen("Ann") }
            assertFalse(seen("안녕"))
        }
    }

    @Test
    fun officialInfoFoldsItsLongBioBehindMoreAndSaysItTakesNoMessages() {
        val me = net.deviceUser()
        runBlocking { me.follow("oa-notice") }
        launchApp().use {
            info("톡 공지"); waitFor("더보기")
            waitFor("이 서비스는 메시지를 받지 않습니다.")
            tap("더보기")
            until { !seen("더보기") }
        }
    }

    @Test
    fun invitingStopsAtTwentyMembers() {
        val me = net.deviceUser()
        val all = people(*Array(20) { "p%02d".format(it + 1) })
        all.forEach { net.befriend(me, it) }
        val room = runBlocking { me.createGroup("스물", all.take(18).map { it.id }) }
        launchApp().use {
            info("스물"); scrollTap("+ 멤버 초대"); waitFor("P19")
            tap("P19"); tap("P20")
            ui.onNodeWithText("초대").assertIsNotEnabled()
            assertTrue(seen("최대 20명까지 대화할 수 있습니다."))
            tap("P20"); tap("초대")
            until { all[0].room(room).members.count { it.leftAt == null } == 20 }
            ui.onNode(hasScrollAction()).performScrollToNode(hasText("인원 상한은 20명입니다."))
            assertFalse(seen("+ 멤버 초대"))
        }
    }
}
