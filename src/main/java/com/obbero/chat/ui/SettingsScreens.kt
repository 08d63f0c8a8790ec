package com.obbero.chat.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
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
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.obbero.chat.data.ChatRules
import com.obbero.chat.data.ChatStore
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(store: ChatStore, onBack: () -> Unit, onPassword: () -> Unit, onBlocked: () -> Unit, onDelete: () -> Unit) {
    // LogoutItem only raises this; the dialog below resets it.
    val confirmLogout = remember { mutableStateOf(false) }
    Scaffold(topBar = {
        TopAppBar(title = { Text("설정") }, navigationIcon = {
            IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "뒤로") }
        })
    }) { padding ->
        LazyColumn(Modifier.padding(padding).fillMaxSize()) {
            item {
                ListItem(
                    headlineContent = { Text("알림") },
                    trailingContent = { Switch(store.notificationsEnabled, { store.setNotifications(it) }) },
                )
            }
            item {
                // A preview means nothing without notifications, so it is locked while they are off.
                ListItem(
                    headlineContent = { Text("미리보기") },
                    trailingContent = {
                        Switch(store.previewEnabled, { store.setPreview(it) }, enabled = store.notificationsEnabled)
                    },
                )
            }
            item { ListItem(headlineContent = { Text("차단한 계정") }, modifier = Modifier.clickable(onClick = onBlocked)) }
            store.me?.let { me ->
                item { ListItem(headlineContent = { Text("계정") }, supportingContent = { Text("@${me.handle}") }) }
            }
            item { ChangePasswordItem(onPassword).content(this) }
            item { LogoutItem(confirmLogout).content(this) }
            item { DeleteAccountItem(onDelete).content(this) }
        }
    }
    if (confirmLogout.value) {
        AlertDialog(
            onDismissRequest = { confirmLogout.value = false },
            title = { Text("로그아웃할까요?") },
            confirmButton = {
                TextButton(onClick = { confirmLogout.value = false; store.logout() }) { Text("로그아웃") }
            },
            dismissButton = { TextButton(onClick = { confirmLogout.value = false }) { Text("취소") } },
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BlockedListScreen(store: ChatStore, onBack: () -> Unit) {
    Scaffold(topBar = {
        TopAppBar(title = { Text("차단한 계정") }, navigationIcon = { BlockedListBackButton(onBack)() })
    }) { padding ->
        val items = store.blockedAccounts()
        if (items.isEmpty()) {
            Box(Modifier.padding(padding).fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("차단한 계정이 없습니다.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        } else {
            LazyColumn(Modifier.padding(padding).fillMaxSize()) {
                items(
                    items.size,
                    key = BlockedItemKeyAt({ it.id }, items),
                    contentType = BlockedItemContentTypeAt({ null }, items),
                ) { index -> BlockedItemContent(items, store)(this, index) }
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PasswordScreen(store: ChatStore, onBack: () -> Unit) {
    // MutableStates, not delegates: changePasswordAction writes them back.
    val current = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    val info = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    Scaffold(topBar = {
        TopAppBar(title = { Text("비밀번호 변경") }, navigationIcon = { PasswordBackButton(onBack)() })
    }) { padding ->
        Column(Modifier.padding(padding).padding(16.dp), verticalArrangement = Arrangement.Top) {
            for ((state, label) in listOf(current to "현재 비밀번호", password to "새 비밀번호", confirm to "새 비밀번호 확인")) {
                OutlinedTextField(
                    value = state.value, onValueChange = { state.value = it; error.value = ""; info.value = "" },
                    modifier = Modifier.fillMaxWidth(), label = { Text(label) },
                    visualTransformation = PasswordVisualTransformation(), singleLine = true,
                )
            }
            if (info.value.isNotEmpty()) Text(info.value, style = MaterialTheme.typography.bodySmall)
            ErrorLine(error.value)
            val canSave = current.value.isNotEmpty() && password.value.isNotEmpty() && confirm.value.isNotEmpty()
            WideButton("변경", enabled = canSave, busy = busy.value) {
                when {
                    password.value != confirm.value -> error.value = "비밀번호가 서로 다릅니다."
                    !ChatRules.isValidPassword(password.value) -> error.value = "8자 이상, 영문과 숫자를 포함합니다."
                    else -> {
                        busy.value = true
                        scope.launch { changePasswordAction(store, current, password, error, confirm, info, busy) }
                    }
                }
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DeleteAccountScreen(store: ChatStore, onBack: () -> Unit) {
    var confirming by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    Scaffold(topBar = {
        TopAppBar(title = { Text("회원 탈퇴") }, navigationIcon = { DeleteAccountBackButton(onBack)() })
    }) { padding ->
        Column(
            Modifier.padding(padding).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("계정을 삭제하면 대화와 친구가 모두 사라집니다.")
            ErrorLine(error)
            WideButton("계정 삭제", busy = busy, danger = true) { confirming = true }
        }
    }
    if (confirming) {
        AlertDialog(
            onDismissRequest = { confirming = false },
            title = { Text("계정을 삭제할까요?") },
            text = { Text("되돌릴 수 없습니다.") },
            confirmButton = {
                TextButton(onClick = {
                    confirming = false
                    busy = true
                    error = null
                    // On success the store signs out and Root shows the login by itself.
                    scope.launch { error = store.deleteAccount(); busy = false }
                }) { Text("삭제", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton(onClick = { confirming = false }) { Text("취소") } },
        )
    }
}
