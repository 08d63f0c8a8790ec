package com.obbero.chat

import android.app.Application
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.lifecycle.ViewModelProvider
import com.obbero.chat.data.ChatApi
import com.obbero.chat.data.ChatClient
import com.obbero.chat.data.ChatStore
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Jobs 6-12 (jobs.md) driven through MainActivity against the chat-server stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp")
class PeopleJobsTest {
    @get:Rule val net = ServerRule()
    @get:Rule val ui = createEmptyComposeRule()

    private fun see(text: String) = try {
        ui.waitUntil(10_000) { ui.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) { dump(); throw e }
    private fun gone(text: String) = ui.waitUntil(10_000) { ui.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
    private fun tap(text: String) { see(text); ui.onAllNodesWithText(text).onLast().performClick() }
    private fun field(label: String) = ui.onNode(hasSetTextAction() and hasText(label))
    private fun type(label: String, text: String) { field(label).performTextClearance(); field(label).performTextInput(text) }
    private fun dump() = println("SCREEN: " + ui.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), true)
        .fetchSemanticsNodes().flatMap { n -> n.config[SemanticsProperties.Text].map { it.text } }.joinToString(" | "))
    private val ChatClient.id get() = currentUser!!.id

    @Test
    fun friendListShowsMeRequestsFriendsOfficialsAndRefreshes() {
        val me = net.deviceUser()
        val ann = net.person("ann@t.example", "Ann", "ann")
        val bob = net.person("bob@t.example", "Bob", "bob")
        net.befriend(me, ann)
        runBlocking { bob.requestFriend(me.id, null); me.follow("oa-help") }
        launchApp().use {
            see("Ann"); see("나나"); see("받은 요청"); see("Bob"); see("톡 고객센터")
            tap("수락")
            gone("받은 요청"); see("Bob")
            runBlocking { ann.updateProfile(null, "Anna", null) }
            ui.onNode(hasScrollAction()).performTouchInput { swipeDown() }
            see("Anna")
            ui.onNodeWithContentDescription("설정").performClick()
            see("차단한 계정")
        }
    }

    @Test
    fun findByHandleRequestsFriendshipThenOpensTheChat() {
        val me = net.deviceUser()
        val cat = net.person("cat@t.example", "Cat", "cat")
        launchApp().use {
            tap("찾기")
            type("아이디", "nobody")
            tap("다음")
            see("해당하는 아이디가 없습니다.")
            type("아이디", "@Cat")
            tap("다음")
            tap("요청")
            see("요청함")
            runBlocking { cat.acceptFriend(cat.friendRequests().incoming.single { it.user.id == me.id }.id) }
            ui.waitUntil(10_000) { ui.onAllNodesWithText("요청함").fetchSemanticsNodes().isEmpty() }
            ui.onAllNodes(hasText("Cat") and androidx.compose.ui.test.hasClickAction()).onLast().performClick()
            tap("대화")
            ui.waitUntil(10_000) { ui.onAllNodes(androidx.compose.ui.test.hasContentDescription("대화 정보")).fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test
    fun profileAnswersRequestsRemovesBlocksUnblocksAndReports() {
        val me = net.deviceUser()
        val ann = net.person("ann@t.example", "Ann", "ann")
        val bob = net.person("bob@t.example", "Bob", "bob")
        val room = net.befriend(me, ann)
        runBlocking { bob.requestFriend(me.id, null) }
        launchApp().use {
            tap("Bob")
            see("수락"); tap("거절")
            tap("친구 요청")
            see("요청함")
            assertEquals(listOf(me.id), runBlocking { bob.friendRequests() }.incoming.map { it.user.id })
            ui.onNodeWithContentDescription("뒤로").performClick()
            tap("Ann")
            tap("대화")
            ui.waitUntil(10_000) { ui.onAllNodes(androidx.compose.ui.test.hasContentDescription("대화 정보")).fetchSemanticsNodes().isNotEmpty() }
            ui.onNodeWithContentDescription("뒤로").performClick()
            tap("친구 삭제")
            tap("친구 요청")
            see("요청함")
            tap("차단"); see("차단할까요?"); tap("차단")
            tap("차단 해제")
            see("차단")
            tap("신고"); tap("신고하기")
            gone("신고하기")
        }
    }
}
