/*
 * Tests the friend list, people search, profiles, official accounts, profile editing and invite
 * links by driving MainActivity against the ChatServer from ServerRule. Each test seeds people and
 * friendships with ChatClient calls, opens the app through launchApp or launchWith, then taps
 * through Compose UI. Results are checked on screen and, where the screen cannot show them,
 * through another person's client or the server's link records. The local helpers wait up to 10
 * seconds and print every visible text when a wait fails. The compose rule runs effects on a
 * StandardTestDispatcher so they resume on the main thread.
 */
package com.obbero.chat

import android.app.Activity
import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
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
import com.obbero.chat.data.ChatApi
import com.obbero.chat.data.ChatClient
import com.obbero.chat.data.PrefsTokenStore
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The friend list, people, official accounts, my profile and invite links, through MainActivity and the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp")
class PeopleJobsTest {
    /**
     * Starts the server and sets chat.origin before each test, and clears both afterward.
     */
    @get:Rule val net = ServerRule()
    // Effects resume on the main thread, as on a device, not on the thread that finished the request.
    @get:Rule val ui = createEmptyComposeRule(StandardTestDispatcher())

    /**
     * With part true, this matches texts that merely contain the given text. On timeout it prints
     * the screen, then rethrows the original error.
     */
    private fun see(text: String, part: Boolean = false) = try {
        ui.waitUntil(10_000) { ui.onAllNodesWithText(text, substring = part).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) { dump(); throw e }
    private fun gone(text: String) = try { ui.waitUntil(10_000) { ui.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() } } catch (e: Throwable) { dump(); throw e }
    /**
     * Taps the last match, so a confirm dialog's button wins over the button with the same label
     * that opened it (e.g. "차단" on a profile and in its dialog).
     */
    private fun tap(text: String) { see(text); ui.onAllNodesWithText(text).onLast().performClick() }
    /**
     * Requiring a click action skips plain labels that carry the same name as the clickable row.
     */
    private fun tapName(name: String) = (hasText(name) and hasClickAction()).let { m ->
        ui.waitUntil(10_000) { ui.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
        ui.onAllNodes(m).onLast().performClick()
    }
    private fun icon(description: String) =
        ui.waitUntil(10_000) { ui.onAllNodes(hasContentDescription(description)).fetchSemanticsNodes().isNotEmpty() }
    private fun press(description: String) { icon(description); ui.onNodeWithContentDescription(description).performClick() }
    /**
     * hasText matches a field's label as well as its value, so a field is found by its label even
     * when it is already filled.
     */
    private fun field(label: String) = ui.onNode(hasSetTextAction() and hasText(label))
    /**
     * Clearing first is needed because fields such as the name come prefilled from the profile.
     */
    private fun type(label: String, text: String) {
        ui.waitUntil(10_000) { ui.onAllNodes(hasSetTextAction() and hasText(label)).fetchSemanticsNodes().isNotEmpty() }
        field(label).performTextClearance(); field(label).performTextInput(text)
    }
    /**
     * Uses the unmerged tree so texts inside merged nodes are listed one by one.
     */
    private fun dump() = println("SCREEN: " + ui.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), true)
        .fetchSemanticsNodes().flatMap { n -> n.config[SemanticsProperties.Text].map { it.text } }.joinToString(" | "))
    /**
     * Throws if the client is not signed in.
     */
    private val ChatClient.id get() = currentUser!!.id

    @Test
    fun friendListShowsMeRequestsFriendsOfficialsAndRefreshes() {
        val me = net.deviceUser()
        val ann = net.person("ann@t.example", "Ann", "ann")
        val bob = net.person("bob@t.example", "Bob", "bob")
        net.befriend(me, ann)
        // Bob's pending request and the followed official account must exist before launch, so the
        // first screen shows both.
        runBlocking { bob.requestFriend(me.id, null); me.follow("oa-help") }
        launchApp().use {
            see("Ann"); see("나나"); see("받은 요청"); see("Bob"); see("톡 고객센터")
            // Accepting moves Bob out of the received-requests section, which then disappears.
            tap("수락")
            gone("받은 요청"); see("Bob")
            runBlocking { ann.updateProfile(null, "Anna", null) }
            // The swipe down on the list reloads it, which is how Ann's server-side rename becomes
            // visible.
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
            // The search must find "cat" although the query has a leading @ and a capital letter.
            type("아이디", "@Cat")
            tap("다음")
            tap("요청")
            see("요청함")
            // Cat accepts through her own client, and the "요청함" mark has to disappear from the
            // open screen by itself.
            runBlocking { cat.acceptFriend(cat.friendRequests().incoming.single { it.user.id == me.id }.id) }
            ui.waitUntil(10_000) { ui.onAllNodesWithText("요청함").fetchSemanticsNodes().isEmpty() }
            tapName("Cat")
            tap("대화")
            // The chat-info icon shows the chat screen is open.
            icon("대화 정보")
        }
    }

    @Test
    fun profileAnswersRequestsRemovesBlocksUnblocksAndReports() {
        val me = net.deviceUser()
        val ann = net.person("ann@t.example", "Ann", "ann")
        val bob = net.person("bob@t.example", "Bob", "bob")
        net.befriend(me, ann)
        runBlocking { bob.requestFriend(me.id, null) }
        launchApp().use {
            tap("Bob")
            see("수락"); tap("거절")
            tap("친구 요청")
            see("요청함")
            // After rejecting Bob's request and sending one of its own, Bob's incoming list must
            // hold only the device user.
            assertEquals(listOf(me.id), runBlocking { bob.friendRequests() }.incoming.map { it.user.id })
            press("뒤로")
            tap("Ann")
            tap("대화")
            icon("대화 정보")
            press("뒤로")
            // After removing the friend, a new request can be sent from the same profile.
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

    @Test
    fun officialAccountIsFollowedShowsItsBioAndIsOptedOutAndBlockedFromChatInfo() {
        val me = net.deviceUser()
        val link = { net.server.link(me.id, "oa-notice") }
        launchApp().use {
            tap("찾기")
            type("아이디", "talk_notice")
            tap("다음")
            tap("대화")
            see("팔로우해 주셔서", true); see("이 서비스는 메시지를 받지 않습니다.")
            press("뒤로")
            tap("톡 공지")
            see("새 소식과 점검 일정", true); see("이 서비스는 메시지를 받지 않습니다.")
            // An official account's profile has no block action; blocking is reached only through
            // chat info.
            assertTrue(ui.onAllNodesWithText("차단").fetchSemanticsNodes().isEmpty())
            tap("대화")
            press("대화 정보")
            // Expanding the bio removes the "더보기" control.
            tap("더보기"); gone("더보기")
            tap("소식 받지 않기")
            // waitUntil runs the main looper while polling the server's link record for this user
            // and account.
            waitUntil("opt-out") { link()?.getBoolean("broadcast_opt_out") == true }
            tap("차단"); see("차단할까요?"); tap("차단")
            waitUntil("blocked") { link()?.getBoolean("blocked") == true }
            see("차단 해제")
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun editProfileSavesNameAndPhotoAndChangesTheHandleOnce() {
        net.deviceUser()
        val ann = net.person("ann@t.example", "Ann", "ann")
        // Writes a real 900x600 JPEG for the picker to return; the native graphics mode makes
        // compress produce actual image bytes.
        val jpeg = File(app.cacheDir, "pick.jpg").apply {
            outputStream().use { Bitmap.createBitmap(900, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }
        launchApp().use { scenario ->
            tap("나나")
            type("이름", "나라")
            // "ann" is taken, so the first save must fail with the in-use message.
            type("아이디", "ann")
            tap("사진 추가")
            // Answers the picker the screen launched with a file Uri pointing at the JPEG.
            scenario.onActivity {
                val pick = shadowOf(it).nextStartedActivityForResult
                shadowOf(it).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(jpeg)))
            }
            see("사진 바꾸기")
            tap("완료")
            see("이미 사용 중입니다.")
            type("아이디", "nara")
            tap("완료")
            see("@nara"); see("나라")
            // user() returns a pair whose first part is the profile; looking up the new handle
            // confirms the rename reached the server.
            val saved = runBlocking { ann.user("nara") }.first
            assertEquals("나라", saved.displayName)
            assertNotNull(saved.avatarUrl)
            tap("나라")
            // Once the handle has been changed, its field is disabled.
            ui.onNode(hasText("아이디") and hasText("nara")).assertIsNotEnabled()
            see("아이디는 한 번만 바꿀 수 있습니다.")
        }
    }

    @Test
    fun inviteSheetMakesALinkOnConsentThenCopiesSharesAndRenewsIt() {
        val me = net.deviceUser()
        val ann = net.person("ann@t.example", "Ann", "ann")
        // Reads the first text containing what ChatApi.inviteUrl gives for an empty code, which is
        // how the shown link is found on the sheet.
        val shown = { ui.onAllNodesWithText(ChatApi.inviteUrl(""), substring = true).fetchSemanticsNodes()
            .firstOrNull()?.config?.get(SemanticsProperties.Text)?.first()?.text }
        launchApp().use {
            tap("초대")
            see("친구 초대")
            // Copy is disabled until a link exists.
            ui.onNodeWithText("복사").assertIsNotEnabled()
            tap("새로 만들기"); see("새 링크를 만들까요?"); tap("만들기")
            see("새 링크가 준비되었습니다.")
            val link = shown()!!
            tap("복사")
            see("링크를 복사했습니다.")
            assertEquals(link, app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
            tap("공유")
            // Sharing starts a chooser whose wrapped intent carries the same link as text.
            val chooser = shadowOf(app as Application).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            assertEquals(link, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
            // Opening the link through Ann's client must resolve to the device user.
            assertEquals(me.id, runBlocking { ann.openInvite(ChatApi.inviteCode(link)!!) }.userId)
            press("Close sheet")
            gone("친구 초대")
            tap("초대")
            // Reopening the sheet shows the same link rather than a new one.
            ui.waitUntil(10_000) { shown() == link }
            tap("새로 만들기"); tap("만들기")
            ui.waitUntil(10_000) { shown().let { it != null && it != link } }
            // After renewal the old code must fail to open.
            assertTrue(runCatching { runBlocking { ann.openInvite(ChatApi.inviteCode(link)!!) } }.isFailure)
        }
    }

    /**
     * Builds the VIEW intent a tapped invite link would deliver, with the person's current link,
     * aimed at MainActivity.
     */
    private fun inviteIntent(of: ChatClient) =
        Intent(Intent.ACTION_VIEW, Uri.parse(ChatApi.inviteUrl(runBlocking { of.inviteLink() }))).setClass(app, MainActivity::class.java)

    /** Starts MainActivity with [intent] as launchApp does; the controller can hand it new intents. */
    private fun launchWith(intent: Intent, block: (ActivityController<MainActivity>) -> Unit) {
        // Touches the Firebase init provider before the activity starts, in the same way launchApp
        // does.
        app.contentResolver.acquireContentProviderClient("${app.packageName}.firebaseinitprovider")?.close()
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        // The activity is torn down in finally, so it is destroyed even when the block fails.
        try { block(activity) } finally { activity.pause().stop().destroy() }
    }

    @Test
    fun inviteLinksAtLaunchAndOnNewIntentAskForFriendshipOrOpenTheChat() {
        val me = net.deviceUser()
        val ann = net.person("ann@t.example", "Ann", "ann")
        val bob = net.person("bob@t.example", "Bob", "bob")
        net.befriend(me, bob)
        // Ann is not a friend, so her link asks for friendship, and accepting opens the chat with
        // her.
        launchWith(inviteIntent(ann)) { activity ->
            see("친구 요청"); tap("수락")
            icon("대화 정보"); see("Ann")
            assertTrue(runBlocking { ann.conversations() }.any { c -> c.members.any { it.userId == me.id } })
            press("뒤로")
            // Bob is already a friend, so his link, delivered to the running activity, opens the
            // chat directly.
            activity.newIntent(inviteIntent(bob))
            icon("대화 정보"); see("Bob")
        }
    }

    @Test
    fun aBlockedOfficialLeavesTheListAndStaysBlockedWhenFoundAgain() {
        val me = net.deviceUser()
        runBlocking { me.follow("oa-help") }
        launchApp().use {
            tap("톡 고객센터")
            tap("대화")
            press("대화 정보")
            tap("차단"); see("차단할까요?"); tap("차단")
            waitUntil("blocked") { net.server.link(me.id, "oa-help")?.getBoolean("blocked") == true }
            // The backs pass through the profile, which must now offer unblock, on the way to the
            // friend list.
            press("뒤로"); press("뒤로"); see("차단 해제"); press("뒤로")
            // A blocked official account leaves the friend list.
            gone("톡 고객센터")
            tap("찾기"); type("아이디", "talk_help"); tap("다음")
            tapName("톡 고객센터")
            // Found again through search, the account is still blocked and can be unblocked from
            // there.
            tap("차단 해제")
            waitUntil("unblocked") { net.server.link(me.id, "oa-help")?.getBoolean("blocked") == false }
            see("대화")
        }
    }

    @Test
    fun anInviteLinkWaitsForTheLoginThenLaterKeepsTheRequestAndRejectDropsIt() {
        // Created with in-memory tokens, so the app holds no session and the link must wait for
        // the login.
        net.person("me@t.example", "나나", "nana")
        val ann = net.person("ann@t.example", "Ann", "ann")
        val cat = net.person("cat@t.example", "Cat", "cat")
        launchWith(inviteIntent(ann)) { activity ->
            type("이메일", "me@t.example"); type("비밀번호", PASSWORD); tap("로그인")
            // Choosing later keeps Ann's request as a received request rather than dropping it.
            tap("나중에")
            see("받은 요청"); see("Ann"); see("아직 친구가 없어요. 링크를 보내세요.")
            // A second link arrives while the app runs. Rejecting it must empty Cat's outgoing
            // requests and remove Cat from the screen.
            activity.newIntent(inviteIntent(cat))
            tap("거절")
            waitUntil("rejected") { runBlocking { cat.friendRequests() }.outgoing.isEmpty() }
            gone("Cat"); see("Ann")
        }
    }

    @Test
    fun anInviteLinkOpenedBeforeTheProfileSetUpAsksOnceTheProfileIsSaved() {
        val ann = net.person("ann@t.example", "Ann", "ann")
        // Registers and verifies with the app's token store but sets no profile, so the app starts
        // on profile setup.
        ChatClient(PrefsTokenStore(app.getSharedPreferences("dnx.chat", Context.MODE_PRIVATE))).let { c ->
            runBlocking { c.register("me@t.example", PASSWORD); c.verifyRegistration("me@t.example", net.server.codeFor("me@t.example")!!) }
        }
        launchWith(inviteIntent(ann)) {
            type("이름", "나나"); type("아이디", "nana"); tap("완료")
            // The link's friendship question appears only after the profile is saved.
            see("친구 요청"); tap("수락")
            icon("대화 정보"); see("Ann")
        }
    }
}
