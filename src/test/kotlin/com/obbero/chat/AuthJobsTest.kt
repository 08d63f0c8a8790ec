/*
 * Drives the sign-in flows end to end through the launched app under Robolectric, against a server
 * reached through the net rule. Each test seeds accounts through net or newDeviceUser, launches
 * the app, then steers it with ComposeTestRule helpers that find nodes by their visible Korean
 * text: see waits for a text, type replaces a field's content, tap clicks, and gone checks for
 * absence at once. The codes the server issues are read back through net.server.codeFor, so a test
 * can type the real code or one certain to be wrong. Two tests point the chat.origin system
 * property at a server that was started and closed again, to reach the unreachable-server paths.
 */
package com.obbero.chat

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.espresso.Espresso
import com.obbero.chat.data.ChatClient
import com.obbero.chat.data.ChatStore
import com.obbero.chat.data.PrefsTokenStore
import com.obbero.chat.stubs.ChatServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Start, log in, sign up, reset the password, first-run profile; then their error paths. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AuthJobsTest {
    /**
     * Order 0 makes this the outer rule, so it is set up before the compose rule and torn down
     * after it.
     */
    @get:Rule(order = 0)
    val net = ServerRule()

    /**
     * The rule is empty because each test launches the activity itself. Its effect context is a
     * StandardTestDispatcher.
     */
    @get:Rule(order = 1)
    val ui = createEmptyComposeRule(StandardTestDispatcher())

    /**
     * Polls for up to 10,000 ms until at least one node shows this text, and fails with a timeout
     * otherwise. The other helpers act at once, so they usually follow a see.
     */
    private fun ComposeTestRule.see(text: String) =
        waitUntil(10_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Replaces the field's whole content, so retyping a field needs no clearing first. The field
     * is found by a text it shows, such as its label.
     */
    private fun ComposeTestRule.type(field: String, text: String) = onNodeWithText(field).performTextReplacement(text)

    private fun ComposeTestRule.tap(text: String) = onNodeWithText(text).performClick()

    /**
     * Types into the email and password fields, then taps the login button, so the login screen
     * must already be showing.
     */
    private fun ComposeTestRule.logIn(email: String, password: String) {
        type("이메일", email); type("비밀번호", password); tap("로그인")
    }

    /**
     * Home is recognised by the chats tab label.
     */
    private fun ComposeTestRule.atHome() = see("채팅")

    /**
     * Does not wait, so it only proves absence once a preceding see has let the screen settle.
     */
    private fun ComposeTestRule.gone(text: String) = assertEquals(0, onAllNodesWithText(text).fetchSemanticsNodes().size)

    /**
     * Returns a six-digit code certain to differ from the issued one: for an issued 000000 it
     * returns 111111, for any other code it returns 000000.
     */
    private fun wrongCode(email: String) = if (net.server.codeFor(email) == "000000") "111111" else "000000"

    /** The device's user, signed up but without a profile yet. */
    private fun newDeviceUser(email: String = "me@t.example") =
        ChatClient(PrefsTokenStore(app.getSharedPreferences("dnx.chat", Context.MODE_PRIVATE))).run {
            // Registers and verifies through a separate ChatClient whose tokens go to the dnx.chat
            // preferences. The launched app is then expected to open on profile setup, so this
            // session carries over to it. The !! fails the test if the server issued no code for
            // the email.
            runBlocking { register(email, PASSWORD); verifyRegistration(email, net.server.codeFor(email)!!) }
        }

    @Test
    fun startShowsLoginOrTheRestoredHomeAfterMakingTheChannelAndAskingForNotifications() {
        // This is checked before any launch, so the messages channel must already exist once the
        // application has started.
        val channel = app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("messages")
        assertNotNull(channel)
        launchApp().use { scenario ->
            ui.see("로그인")
            scenario.onActivity {
                // On a fresh start the launch must both show login and have asked for
                // POST_NOTIFICATIONS.
                assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(it).lastRequestedPermission.requestedPermissions)
            }
        }
        // After net.deviceUser(), a second launch is expected to go straight to home and show the
        // name 나나, with no login in between.
        net.deviceUser()
        launchApp().use {
            ui.atHome()
            ui.see("나나")
        }
    }

    @Test
    fun loginShowsTheServersMessageForAWrongPasswordThenSignsIn() {
        net.person("ann@t.example", "Ann", "ann")
        launchApp().use {
            ui.see("로그인")
            ui.logIn("ann@t.example", "wrong1234")
            ui.see("이메일 또는 비밀번호가 맞지 않습니다.")
            // Only the password is replaced here. The email typed before must still be in its
            // field.
            ui.type("비밀번호", PASSWORD); ui.tap("로그인")
            ui.atHome()
            ui.see("Ann")
        }
    }

    @Test
    fun signupChecksTheFormThenVerifiesTheResentCode() {
        val email = "new@t.example"
        launchApp().use {
            ui.see("회원가입"); ui.tap("회원가입")
            ui.see("비밀번호 확인")
            fun send(mail: String, pw: String, confirm: String) {
                ui.type("이메일", mail); ui.type("비밀번호", pw); ui.type("비밀번호 확인", confirm); ui.tap("코드 받기")
            }
            // Three bad forms are refused in turn, each with its own message: a malformed email,
            // passwords that differ, then a password of letters only.
            send("new@t", PASSWORD, PASSWORD); ui.see("이메일을 확인해 주세요.")
            send(email, "short1", "short2"); ui.see("비밀번호가 서로 다릅니다.")
            send(email, "lettersonly", "lettersonly"); ui.see("8자 이상, 영문과 숫자를 포함합니다.")
            send(email, PASSWORD, PASSWORD)
            ui.see("받은 편지함의 6자리 코드를 입력하세요.")
            // Keeps the first code so the check below proves the resend issued a different one.
            // Typing that newer code then shows the app accepts the resent code.
            val first = net.server.codeFor(email)!!
            ui.tap("코드 다시 보내기")
            ui.see("코드를 다시 보냈습니다.")
            ui.type("6자리 코드", net.server.codeFor(email)!!.also { check(it != first) })
            ui.tap("확인")
            // Verifying a new account leads to profile setup, not to home.
            ui.see("프로필 설정")
        }
    }

    @Test
    fun resetSendsACodeAndTheNewPasswordSignsIn() {
        val email = "ann@t.example"
        net.person(email, "Ann", "ann")
        launchApp().use {
            ui.see("비밀번호를 잊었어요"); ui.tap("비밀번호를 잊었어요")
            ui.type("이메일", email); ui.tap("코드 받기")
            // This confirmation follows the server issuing a code, which codeFor reads on the next
            // line.
            ui.see("재설정 코드를 보냈습니다.")
            ui.type("6자리 코드", net.server.codeFor(email)!!)
            ui.type("새 비밀번호", "newpass99"); ui.type("새 비밀번호 확인", "newpass99"); ui.tap("변경")
            // After the change the app returns to login with a notice, and the sign-in below uses
            // only the new password.
            ui.see("비밀번호를 바꿨습니다. 로그인해 주세요.")
            ui.logIn(email, "newpass99")
            ui.atHome()
        }
    }

    @Test
    fun profileSetUpRefusesATakenHandleCancelsToLoginAndSavesNamePhotoAndHandle() {
        val email = "me@t.example"
        newDeviceUser(email)
        val ann = net.person("ann@t.example", "Ann", "ann")
        launchApp().use { scenario ->
            ui.see("프로필 설정")
            // The handle ann already belongs to Ann, so completing setup is refused.
            ui.type("이름", "나나"); ui.type("아이디", "ann"); ui.tap("완료")
            ui.see("이미 사용 중입니다.")
            // Cancel returns to login. Signing in again shows setup once more, because the profile
            // is still missing.
            ui.tap("취소")
            ui.see("로그인"); ui.gone("이미 사용 중인 아이디입니다.")
            ui.logIn(email, PASSWORD)
            ui.see("프로필 설정")
            // A 1024×600 JPEG written to the cache directory becomes the picker's result.
            val jpeg = File(app.cacheDir, "pick.jpg").apply {
                outputStream().use { Bitmap.createBitmap(1024, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
            }
            ui.tap("사진 추가")
            // Robolectric records the picker intent instead of starting it, and the result is
            // delivered back against that same intent with the file's Uri.
            scenario.onActivity { a ->
                val picker = shadowOf(a).nextStartedActivityForResult
                shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(jpeg)))
            }
            // The photo button's label changes once a photo is attached.
            ui.see("사진 바꾸기")
            // The handle is typed with a leading @ and capitals, yet Ann finds it below as nana_1.
            ui.type("이름", "나나"); ui.type("아이디", "@Nana_1"); ui.tap("완료")
            ui.atHome()
            scenario.onActivity {
                val photo = ViewModelProvider(it)[ChatStore::class.java].me!!.avatarJpeg!!
                // The saved avatar is 512 pixels wide, half of the picked 1024.
                assertEquals(512, BitmapFactory.decodeByteArray(photo, 0, photo.size).width)
            }
            // Ann's own client looks the handle up, which proves that the name and an avatar URL
            // reached the server.
            val seen = runBlocking { ann.user("nana_1").first }
            assertEquals("나나", seen.displayName)
            assertNotNull(seen.avatarUrl)
        }
    }

    @Test
    fun signupShowsTheServersRefusalsAndBackStepsFromTheCodeToTheFormToLogin() {
        net.person("ann@t.example", "Ann", "ann")
        launchApp().use {
            ui.see("회원가입"); ui.tap("회원가입")
            fun send(mail: String) {
                ui.type("이메일", mail); ui.type("비밀번호", PASSWORD); ui.type("비밀번호 확인", PASSWORD); ui.tap("코드 받기")
            }
            // Ann's email is already registered, so the server refuses it.
            send("ann@t.example"); ui.see("이미 가입된 이메일입니다.")
            send("new@t.example"); ui.see("받은 편지함의 6자리 코드를 입력하세요.")
            ui.type("6자리 코드", wrongCode("new@t.example")); ui.tap("확인")
            ui.see("코드가 맞지 않습니다.")
            // Back from the code step returns to the form with its email field emptied. Back again
            // reaches login, recognised by its forgot-password link.
            Espresso.pressBack()
            ui.see("비밀번호 확인"); ui.gone("new@t.example")
            Espresso.pressBack()
            ui.see("비밀번호를 잊었어요")
        }
    }

    @Test
    fun resetRefusesAnUnknownEmailAWrongCodeAndAMismatchAndCancelsToLogin() {
        net.person("ann@t.example", "Ann", "ann")
        launchApp().use {
            ui.see("비밀번호를 잊었어요"); ui.tap("비밀번호를 잊었어요")
            // An email with no account gets the server's refusal.
            ui.type("이메일", "nobody@t.example"); ui.tap("코드 받기")
            ui.see("가입되지 않은 이메일입니다.")
            ui.type("이메일", "ann@t.example"); ui.tap("코드 받기"); ui.see("재설정 코드를 보냈습니다.")
            ui.type("6자리 코드", wrongCode("ann@t.example"))
            // The mismatch message appears before the wrong-code one, even though the code is also
            // wrong. It takes a second attempt with matching passwords to reach the code error.
            ui.type("새 비밀번호", "newpass99"); ui.type("새 비밀번호 확인", "newpass98"); ui.tap("변경")
            ui.see("비밀번호가 서로 다릅니다.")
            ui.type("새 비밀번호 확인", "newpass99"); ui.tap("변경")
            ui.see("코드가 맞지 않습니다.")
            // Cancel returns to login, and no success notice is left showing.
            ui.tap("취소")
            ui.see("비밀번호를 잊었어요"); ui.gone("비밀번호를 바꿨습니다. 로그인해 주세요.")
        }
    }

    @Test
    fun loginShowsTheLostSessionNoticeAndAGenericErrorWhenTheServerIsUnreachable() {
        net.server.accessLifetimeSeconds = 30
        // With the device user's sessions revoked on the server, the stored session no longer
        // serves, and the launch shows the login-needed notice.
        net.server.revokeSessions(net.deviceUser().currentUser!!.id)
        launchApp().use {
            ui.see("로그인이 필요합니다.")
            // The origin now names a server that was started and closed again, so the login cannot
            // reach it and the generic temporary-error message shows.
            System.setProperty("chat.origin", ChatServer().run { start().also { close() } })
            ui.logIn("me@t.example", PASSWORD)
            ui.see("일시적인 오류입니다.")
        }
    }

    @Test
    fun profileSetUpHintsTheHandleFormatAndNeedsANonBlankName() {
        newDeviceUser()
        launchApp().use {
            ui.see("프로필 설정")
            ui.type("이름", "나나"); ui.type("아이디", "ab")
            // A two-letter handle brings up the format hint and keeps the done button disabled.
            ui.see("영문 소문자, 숫자, 밑줄. 3–20자.")
            ui.onNodeWithText("완료").assertIsNotEnabled()
            // A valid handle hides the hint, but a name of spaces alone still keeps done disabled.
            ui.type("이름", "   "); ui.type("아이디", "nana"); ui.gone("영문 소문자, 숫자, 밑줄. 3–20자.")
            ui.onNodeWithText("완료").assertIsNotEnabled()
        }
    }

    @Test
    fun aProfileSetUpInTheAppIsKeptForAnOfflineStart() {
        newDeviceUser()
        launchApp().use {
            ui.see("프로필 설정")
            ui.type("이름", "나나"); ui.type("아이디", "nana"); ui.tap("완료")
            ui.atHome()
        }
        // The relaunch reaches home even with the origin on a closed server, so the profile set up
        // in the app is kept on the device.
        System.setProperty("chat.origin", ChatServer().run { start().also { close() } })
        launchApp().use { ui.atHome() }
    }
}
