/*
 * Runs the sign-in flow as a small state machine, then the one-time profile setup screen.
 * StartScreen keeps the current AuthRoute and a notice string, and switches between the login,
 * signup, code-verification and password-reset forms. Each form keeps its own field and busy state
 * and calls a suspend method on the shared ChatStore from a coroutine scope tied to its
 * composition. Those methods return null on success or a message to show. The login form and the
 * profile screen also show store.notice when they have no local error.
 */
package com.obbero.chat.ui

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.obbero.chat.data.ChatRules
import com.obbero.chat.data.ChatStore
import kotlinx.coroutines.launch

@Composable
fun StartScreen(store: ChatStore) {
    // A null route means the login form. Verify carries the email and password because the code
    // screen needs both to resend the code.
    var route by remember { mutableStateOf<AuthRoute?>(null) }
    // Message shown above the login fields. Only a finished reset sets it, and any route change
    // away from the login form clears it. It lives here rather than in LoginForm so it survives
    // the switch back from ResetForm.
    var notice by remember { mutableStateOf<String?>(null) }

    // Back from the code screen returns to signup; elsewhere it returns to login.
    BackHandler(enabled = route != null) {
        // Leaving a branch of the when below removes that form from composition and drops its
        // remembered fields. Going back from Verify to Signup therefore shows an empty signup
        // form, and the typed email and password live on only in the discarded Verify route.
        route = if (route is AuthRoute.Verify) AuthRoute.Signup else null
    }

    // The route is copied into a local val because a delegated var cannot be smart-cast. The copy
    // lets the Verify branch read email and password.
    when (val current = route) {
        // The notice is cleared here so a reset message does not show again the next time the
        // login form appears.
        null -> LoginForm(store, notice) {
            route = it
            notice = null
        }
        AuthRoute.Signup -> SignupForm(
            store = store,
            onCancel = { route = null },
            onSent = { email, password -> route = AuthRoute.Verify(email, password) },
        )
        is AuthRoute.Verify -> VerifyForm(store, current.email, current.password) { route = null }
        // Setting route to null and the notice together returns to login with the reset message
        // shown above the fields.
        AuthRoute.Reset -> ResetForm(store, onCancel = { route = null }, onDone = {
            route = null
            notice = "비밀번호를 바꿨습니다. 로그인해 주세요."
        })
    }
}

@Composable
private fun LoginForm(store: ChatStore, notice: String?, onRoute: (AuthRoute) -> Unit) {
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    // This scope is cancelled when the form leaves composition, so a pending store call started
    // here stops if the user navigates away.
    val scope = rememberCoroutineScope()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
    ) {
        Spacer(Modifier.height(72.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("T Talk", style = MaterialTheme.typography.headlineLarge)
            Spacer(Modifier.width(8.dp))
            BetaMark()
        }
        Text("아는 사람과 대화합니다.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(48.dp))

        if (!notice.isNullOrBlank()) {
            Text(notice, style = MaterialTheme.typography.bodySmall)
        }
        // The local error wins over store.notice. Because every field edit sets error to null, the
        // store's notice reappears as soon as the user types.
        ErrorLine(error ?: store.notice)
        OutlinedTextField(
            value = email, onValueChange = { email = it; error = null },
            modifier = Modifier.fillMaxWidth(), label = { LoginEmailLabel() },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            singleLine = true,
        )
        OutlinedTextField(
            value = password, onValueChange = { password = it; error = null },
            modifier = Modifier.fillMaxWidth(), label = { LoginPasswordLabel() },
            visualTransformation = PasswordVisualTransformation(), singleLine = true,
        )
        Spacer(Modifier.height(12.dp))
        // The email is checked with isNotBlank but the password with isNotEmpty. For example, an
        // email of " " keeps the button disabled, while a password of " " enables it.
        val canLogin = email.isNotBlank() && password.isNotEmpty()
        WideButton("로그인", enabled = canLogin, busy = busy) {
            // busy is raised before the launch and lowered when the call returns, whether it
            // failed or succeeded. A success changes nothing else in this form.
            busy = true
            scope.launch {
                val msg = store.login(email, password)
                busy = false
                // A null message means success. Leaving this screen is not done here, so the form
                // stays as it is.
                if (msg != null) error = msg
            }
        }
        TextButton(onClick = { onRoute(AuthRoute.Signup) }, modifier = Modifier.fillMaxWidth()) {
            LoginSignupLabel()
        }
        TextButton(onClick = { onRoute(AuthRoute.Reset) }, modifier = Modifier.fillMaxWidth()) {
            LoginResetLabel()
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SignupForm(store: ChatStore, onCancel: () -> Unit, onSent: (String, String) -> Unit) {
    // Both passwords are kept so the mismatch can be checked on click, before the store is called.
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    Scaffold(topBar = {
        TopAppBar(title = { SignupTitle() }, navigationIcon = {
            SignupCancelButton(onCancel)
        })
    }) { padding ->
        Column(
            modifier = Modifier.padding(padding).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
        ) {
            OutlinedTextField(
                value = email, onValueChange = { email = it; error = null },
                modifier = Modifier.fillMaxWidth(), label = { SignupEmailLabel() },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                singleLine = true,
            )
            OutlinedTextField(
                value = password, onValueChange = { password = it; error = null },
                modifier = Modifier.fillMaxWidth(), label = { SignupPasswordLabel() },
                visualTransformation = PasswordVisualTransformation(), singleLine = true,
            )
            Text("8자 이상, 영문과 숫자.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            OutlinedTextField(
                value = confirm, onValueChange = { confirm = it; error = null },
                modifier = Modifier.fillMaxWidth(), label = { SignupConfirmLabel() },
                visualTransformation = PasswordVisualTransformation(), singleLine = true,
            )
            ErrorLine(error)
            Spacer(Modifier.height(16.dp))
            // The button only needs three non-empty fields. Format rules are checked on click in a
            // fixed order, and only the first failing rule is reported. For example, a bad email
            // with mismatched passwords shows only the email message.
            val canSend = email.isNotBlank() && password.isNotEmpty() && confirm.isNotEmpty()
            WideButton("코드 받기", enabled = canSend, busy = busy) {
                when {
                    !ChatRules.isValidEmail(email) -> error = "이메일을 확인해 주세요."
                    password != confirm -> error = "비밀번호가 서로 다릅니다."
                    !ChatRules.isValidPassword(password) -> error = "8자 이상, 영문과 숫자를 포함합니다."
                    else -> {
                        busy = true
                        // The store is called only after all three local checks pass.
                        scope.launch {
                            val msg = store.signup(email, password)
                            busy = false
                            // On success both email and password go up to StartScreen, which opens
                            // the code screen with them.
                            if (msg == null) onSent(email, password) else error = msg
                        }
                    }
                }
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun VerifyForm(store: ChatStore, email: String, password: String, onCancel: () -> Unit) {
    var code by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // The text starts as the "code sent" message because SignupForm's call already sent the first
    // code. It is emptied on a failed resend so the check below hides it.
    var info by remember { mutableStateOf("코드를 보냈습니다. 받은 편지함을 확인해 주세요.") }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    Scaffold(topBar = {
        TopAppBar(title = { VerifyTitle() }, navigationIcon = {
            SignupCancelButton(onCancel)
        })
    }) { padding ->
        Column(
            modifier = Modifier.padding(padding).padding(16.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            Text("받은 편지함의 6자리 코드를 입력하세요.")
            Text(email, color = MaterialTheme.colorScheme.onSurfaceVariant)
            OutlinedTextField(
                value = code, onValueChange = { code = it.filter(Char::isDigit).take(6); error = null },
                modifier = Modifier.fillMaxWidth(), label = { VerifyCodeLabel() },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            )
            if (info.isNotEmpty()) Text(info, style = MaterialTheme.typography.bodySmall)
            ErrorLine(error)
            // Resending uses a separate launch with no busy flag. The confirm button's busy state
            // is not touched by it.
            TextButton(onClick = {
                scope.launch {
                    val msg = store.resendSignup(email, password)
                    // Success clears any error and replaces the info text. Failure hides the info
                    // line and shows the store's message instead.
                    if (msg == null) { error = null; info = "코드를 다시 보냈습니다." } else { info = ""; error = msg }
                }
            }) { VerifyResendLabel() }
            Spacer(Modifier.height(12.dp))
            // The button is enabled only at exactly six characters, which after the filter above
            // means six digits.
            WideButton("확인", enabled = code.length == 6, busy = busy) {
                busy = true
                scope.launch {
                    val msg = store.verifySignup(email, code)
                    busy = false
                    // Only failure is handled here. Success leaves this screen as it is, and no
                    // route change is made in this file.
                    if (msg != null) error = msg
                }
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ResetForm(store: ChatStore, onCancel: () -> Unit, onDone: () -> Unit) {
    // One screen holds both steps of the reset: requesting a code for an email, then submitting
    // the code with a new password. sending and saving track the two store calls independently.
    var email by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var sending by remember { mutableStateOf(false) }
    var info by remember { mutableStateOf<String?>(null) }
    var code by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var saving by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    Scaffold(topBar = {
        TopAppBar(title = { ResetTitle() }, navigationIcon = {
            ResetCancelButton(onCancel)
        })
    }) { padding ->
        Column(
            modifier = Modifier.padding(padding).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
        ) {
            OutlinedTextField(
                value = email, onValueChange = { email = it; error = null },
                modifier = Modifier.fillMaxWidth(), label = { ResetEmailLabel() },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                singleLine = true,
            )
            // The email format is checked only on click. The button is enabled while the field is
            // not blank and no request is in flight.
            TextButton(onClick = {
                when {
                    !ChatRules.isValidEmail(email) -> error = "이메일을 확인해 주세요."
                    else -> {
                        sending = true
                        scope.launch {
                            val msg = store.requestReset(email)
                            sending = false
                            // Success clears the error and shows the info line. Failure does the
                            // opposite, so the two never show at once from this path.
                            if (msg == null) { error = null; info = "재설정 코드를 보냈습니다." }
                            else { info = null; error = msg }
                        }
                    }
                }
            }, enabled = email.isNotBlank() && !sending) { ResetSendLabel() }

            OutlinedTextField(
                value = code, onValueChange = { code = it.filter(Char::isDigit).take(6) },
                modifier = Modifier.fillMaxWidth(), label = { ResetCodeLabel() },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            )
            OutlinedTextField(
                value = password, onValueChange = { password = it },
                modifier = Modifier.fillMaxWidth(), label = { ResetPasswordLabel() },
                visualTransformation = PasswordVisualTransformation(), singleLine = true,
            )
            OutlinedTextField(
                value = confirm, onValueChange = { confirm = it },
                modifier = Modifier.fillMaxWidth(), label = { ResetConfirmLabel() },
                visualTransformation = PasswordVisualTransformation(), singleLine = true,
            )
            val infoText = info.orEmpty()
            if (infoText.isNotBlank()) Text(infoText, style = MaterialTheme.typography.bodySmall)
            ErrorLine(error)
            Spacer(Modifier.height(12.dp))
            // Submitting does not require a code to have been requested on this screen. Only the
            // field contents are checked.
            val canSubmit = code.length == 6 && password.isNotEmpty() && confirm.isNotEmpty()
            WideButton("변경", enabled = canSubmit, busy = saving) {
                when {
                    // The mismatch check comes before the password rule, as in SignupForm.
                    password != confirm -> error = "비밀번호가 서로 다릅니다."
                    !ChatRules.isValidPassword(password) -> error = "8자 이상, 영문과 숫자를 포함합니다."
                    else -> {
                        saving = true
                        scope.launch {
                            // The email is read from the field at submit time, so editing it after
                            // requesting a code changes which address is sent here.
                            val msg = store.resetPassword(email, code, password)
                            saving = false
                            // onDone makes StartScreen return to login and show the
                            // changed-password notice.
                            if (msg == null) onDone() else error = msg
                        }
                    }
                }
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileSetupScreen(store: ChatStore) {
    BackHandler(enabled = false) { }

    var name by remember { mutableStateOf("") }
    var handle by remember { mutableStateOf("") }
    // Null means no photo. A cancelled picker returns a null uri and leaves the current photo in
    // place.
    var photo by remember { mutableStateOf<ByteArray?>(null) }
    // Set only when a save reports a handle that is already used. Any edit to the handle resets
    // it.
    var taken by remember { mutableStateOf(false) }
    var saving by remember { mutableStateOf(false) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) photo = shrinkFromUri(context, uri, 512)
    }

    // The format hint appears only once something is typed. An empty handle shows no hint but
    // still keeps save disabled through canSave.
    val handleFormatError = handle.isNotEmpty() && !ChatRules.isValidHandle(handle)
    val nameLength = name.trim().length
    // The name field keeps up to 20 raw characters, but the trimmed length is what counts. For
    // example, "   " gives 0 and disables save, while " Kim " gives 3.
    val canSave = nameLength in 1..20 && ChatRules.isValidHandle(handle) && !saving

    Scaffold(topBar = {
        CenterAlignedTopAppBar(title = { ProfileSetupTitle() }, navigationIcon = {
            ProfileSetupCancelButton(store)
        })
    }) { padding ->
        Column(
            modifier = Modifier.padding(padding).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
        ) {
            Row(verticalAlignment = Alignment.Top) {
                TextButton(onClick = { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }) {
                    PhotoButtonText(name, photo)
                }
                TextButton(onClick = { photo = null }) { ProfileClearPhotoLabel() }
            }
            OutlinedTextField(
                value = name, onValueChange = { name = it.take(20) },
                modifier = Modifier.fillMaxWidth(), label = { ProfileNameLabel() },
                singleLine = true,
            )
            OutlinedTextField(
                value = handle, onValueChange = {
                    val s = it.lowercase()
                    handle = (if (s.startsWith("@")) s.drop(1) else s).take(20)
                    taken = false
                    store.acknowledgeNotice()
                },
                modifier = Modifier.fillMaxWidth(), label = { ProfileHandleLabel() },
                prefix = { ProfileHandlePrefix() }, singleLine = true,
            )
            if (handleFormatError) {
                Text("영문 소문자, 숫자, 밑줄. 3–20자.", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
            val noticeText = store.notice
            // A duplicate handle is detected either from the local flag or from the "이미 사용" text
            // inside store.notice, and both show the same fixed line. Any other notice goes
            // through ErrorLine.
            if (taken || (noticeText != null && noticeText.contains("이미 사용"))) {
                Text("이미 사용 중입니다.", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            } else {
                ErrorLine(noticeText)
            }
            Spacer(Modifier.height(16.dp))
            WideButton("완료", enabled = canSave, busy = saving) {
                // saving also feeds canSave, so the button stays disabled until the call returns.
                saving = true
                scope.launch {
                    // The name and handle are passed as typed; only canSave's checks ran on them.
                    // photo may be null.
                    val msg = store.saveProfile(name, handle, photo)
                    saving = false
                    // Only the duplicate-handle message sets the taken flag. Any other message is
                    // not kept in local state, so the line under the handle field shows just
                    // store.notice.
                    if (msg?.contains("이미 사용") == true) taken = true
                }
            }
        }
    }
}

// Field labels, titles and button texts of the forms above.
@Composable private fun LoginEmailLabel() = Text("이메일")
@Composable private fun LoginPasswordLabel() = Text("비밀번호")
@Composable private fun LoginSignupLabel() = Text("회원가입")
@Composable private fun LoginResetLabel() = Text("비밀번호를 잊었어요")
@Composable private fun SignupTitle() = Text("회원가입")
@Composable private fun SignupEmailLabel() = Text("이메일")
@Composable private fun SignupPasswordLabel() = Text("비밀번호")
@Composable private fun SignupConfirmLabel() = Text("비밀번호 확인")
@Composable private fun VerifyTitle() = Text("이메일 확인")
@Composable private fun VerifyCodeLabel() = Text("6자리 코드")
@Composable private fun VerifyResendLabel() = Text("코드 다시 보내기")
@Composable private fun ResetTitle() = Text("비밀번호 재설정")
@Composable private fun ResetEmailLabel() = Text("이메일")
@Composable private fun ResetSendLabel() = Text("코드 받기")
@Composable private fun ResetCodeLabel() = Text("6자리 코드")
@Composable private fun ResetPasswordLabel() = Text("새 비밀번호")
@Composable private fun ResetConfirmLabel() = Text("새 비밀번호 확인")
@Composable private fun ProfileSetupTitle() = Text("프로필 설정")
@Composable private fun ProfileNameLabel() = Text("이름")
@Composable private fun ProfileHandleLabel() = Text("아이디")
@Composable private fun ProfileHandlePrefix() = Text("@")
@Composable private fun ProfileClearPhotoLabel() = Text("사진 지우기")

@Composable
private fun PhotoButtonText(name: String, photo: ByteArray?) {
    // An empty name falls back to "?" for the avatar. The label switches between add and change
    // depending on whether photo bytes are present.
    Avatar(name.ifEmpty { "?" }, photo, null, 72.dp)
    Spacer(Modifier.width(12.dp))
    Text(if (photo != null) "사진 바꾸기" else "사진 추가")
}
