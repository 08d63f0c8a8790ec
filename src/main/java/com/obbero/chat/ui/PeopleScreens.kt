/*
 * Builds the people screens: the friend list, a person's profile, editing your own profile, and
 * two bottom sheets for invite links and incoming invites. Every screen reads its data straight
 * from the shared ChatStore while composing and sends user actions back to it. Local UI state,
 * such as dialogs, form fields and progress flags, lives in remember blocks. Suspending store
 * calls run in a coroutine scope tied to the composition. FriendListScreen opens InviteSheet
 * itself, while InviteRequestSheet carries no state of its own, so its caller decides when it
 * shows and dismissInvite is expected to clear that.
 */
@file:OptIn(ExperimentalMaterial3Api::class)

package com.obbero.chat.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obbero.chat.data.ChatRules
import com.obbero.chat.data.ChatStore
import com.obbero.chat.model.AccountKind
import com.obbero.chat.model.FriendState
import com.obbero.chat.model.ReportDraft
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 친구 — "친구" 한 목록. 공식계정(팔로우)도 여기 섞여 본다. */
@Composable
fun FriendListScreen(
    store: ChatStore,
    onMe: () -> Unit,
    onSettings: () -> Unit,
    onUser: (String) -> Unit,
    onFind: () -> Unit,
) {
    // The store is read on every recomposition, so the lists follow whatever the store currently
    // holds. Nothing is cached here.
    val friends = store.friendAccounts()
    val incoming = store.incomingRequests()
    val officials = store.followedOfficials()
    // Incoming requests do not count toward empty. With one pending request and no friends or
    // officials, the request row shows and the "no friends yet" line still appears under the
    // friends header.
    val empty = friends.isEmpty() && officials.isEmpty()
    var showInvite by remember { mutableStateOf(false) }
    var refreshing by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    Scaffold(topBar = {
        TopAppBar(
            title = { },
            actions = {
                IconButton(onClick = onSettings) { Icon(Icons.Default.Settings, "설정") }
            },
        )
    }) { padding ->
        PullToRefreshBox(
            isRefreshing = refreshing,
            onRefresh = {
                scope.launch {
                    // The flag is set inside the coroutine so the indicator shows while
                    // receiveEvents runs. The 600 ms delay keeps it visible briefly even when the
                    // call returns at once.
                    refreshing = true
                    store.receiveEvents()
                    delay(600)
                    refreshing = false
                }
            },
            modifier = Modifier.padding(padding).fillMaxSize(),
        ) {
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 64.dp)) {
                // This item exists only while store.me is non-null. The value returned by
                // MeListItem(onMe, it) is invoked with this item's scope.
                item { store.me?.let { MeListItem(onMe, it)(this) } }
                item {
                    Row(Modifier.padding(horizontal = 16.dp)) {
                        TextButton(onClick = onFind) { Text(Strings.findFriends) }
                        TextButton(onClick = { showInvite = true }) { Text(Strings.inviteFriends) }
                    }
                }
                if (incoming.isNotEmpty()) {
                    item {
                        Text(
                            "받은 요청",
                            style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.SemiBold),
                            color = Gold,
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                        )
                    }
                    // Tapping the row opens the profile, while the trailing accept chip calls
                    // acceptFriend directly. The chip's clickable comes before background and
                    // padding, so the whole padded chip takes the tap.
                    items(incoming, key = { it.id }) { u ->
                        PersonRow(
                            name = u.displayName, handle = u.handle,
                            avatarJpeg = u.avatarJpeg, avatarUrl = u.avatarUrl,
                            onTap = { onUser(u.id) },
                            trailing = {
                                Text(
                                    "수락", color = Gold,
                                    style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.SemiBold),
                                    modifier = Modifier.clickable { store.acceptFriend(u.id) }
                                        .background(Gold.copy(alpha = 0.16f))
                                        .padding(horizontal = 12.dp, vertical = 6.dp),
                                )
                            },
                        )
                    }
                }
                item {
                    Text(
                        "친구",
                        style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.SemiBold),
                        color = Gold,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    )
                }
                // Friends and followed officials share one section under the single "friends"
                // header, and the placeholder text replaces both together.
                if (empty) {
                    item {
                        Text(
                            "아직 친구가 없어요. 링크를 보내세요.",
                            color = MutedText,
                            style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier.padding(16.dp),
                        )
                    }
                } else {
                    items(friends, key = { it.id }) { u ->
                        PersonRow(
                            name = u.displayName, handle = u.handle,
                            avatarJpeg = u.avatarJpeg, avatarUrl = u.avatarUrl,
                            onTap = { onUser(u.id) },
                        )
                    }
                    // The "f-" prefix keeps official keys apart from the raw-id keys used for
                    // friend and request rows. LazyColumn needs every key in the list to be
                    // unique.
                    items(officials, key = { "f-${it.id}" }) { u ->
                        PersonRow(
                            name = u.displayName, handle = u.handle,
                            avatarJpeg = u.avatarJpeg, avatarUrl = u.avatarUrl,
                            official = true,
                            onTap = { onUser(u.id) },
                        )
                    }
                }
            }
        }
    }
    // The sheet sits outside the Scaffold and closes by resetting the flag that opened it.
    if (showInvite) InviteSheet(store, onClose = { showInvite = false })
}

/** One person in the friend list: label, then an optional trailing action. */
@Composable
private fun PersonRow(
    name: String,
    handle: String,
    avatarJpeg: ByteArray?,
    avatarUrl: String?,
    official: Boolean = false,
    onTap: () -> Unit,
    trailing: (@Composable () -> Unit)? = null,
) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onTap).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the label all remaining width, so the optional trailing content keeps
        // its natural size at the row's end.
        PersonLabel(name, handle, avatarJpeg, avatarUrl, official, Modifier.weight(1f))
        trailing?.invoke()
    }
}

/** 사람 프로필 — 아바타 + 이름·핸들 + 동작. */
@Composable
fun UserProfileScreen(
    store: ChatStore,
    userId: String,
    onBack: () -> Unit,
    onOpenRoom: (String) -> Unit,
    onReport: (ReportDraft) -> Unit,
) {
    // The dialog flag and scope are created before the early return below, so they exist even when
    // the account lookup fails.
    var confirmBlock by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // For an unknown id, the screen shows only a top bar with a back button and returns before
    // reading store.me.
    val u = store.account(userId) ?: run {
        Scaffold(topBar = { TopAppBar(title = { }, navigationIcon = { IconButton(onBack) { Icon(Icons.Default.ArrowBack, "뒤로") } }) }) { }
        return
    }
    val me = store.me
    // isMe is false when store.me is null, so a missing own account lets every action button
    // render.
    val isMe = u.id == me?.id
    Scaffold(topBar = {
        TopAppBar(title = { }, navigationIcon = { IconButton(onBack) { Icon(Icons.Default.ArrowBack, "뒤로") } })
    }) { padding ->
        Column(Modifier.padding(padding).padding(16.dp).fillMaxWidth()) {
            Avatar(u.displayName, u.avatarJpeg, u.avatarUrl, 96.dp)
            Spacer(Modifier.height(8.dp))
            Row {
                Text(u.displayName, style = MaterialTheme.typography.headlineSmall)
                if (u.kind == AccountKind.Official) { Spacer(Modifier.height(0.dp)); OfficialMark() }
            }
            if (u.handle.isNotEmpty()) {
                Text("@${u.handle}", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            if (u.kind == AccountKind.Official && u.bio.isNotEmpty()) {
                Text(u.bio, modifier = Modifier.padding(top = 12.dp))
            }
            if (u.kind == AccountKind.Official && !u.acceptsUserMessages) {
                Text(
                    "이 서비스는 메시지를 받지 않습니다.",
                    modifier = Modifier.padding(top = 12.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            if (!isMe) {
                Spacer(Modifier.height(16.dp))
                // Button choice: a blocked official gets only unblock, and an unblocked official
                // gets chat. A person's buttons depend on friendState, and being blocked hides all
                // friend actions and swaps block for unblock. No block button is offered for
                // officials here.
                val blocked = store.isBlocked(u.id)
                if (blocked && u.kind == AccountKind.Official) {
                    WideButton("차단 해제", onClick = { store.unblock(u.id) })
                } else if (!blocked && u.kind == AccountKind.Official) {
                    // openRoomFor is launched in the screen's scope and receives onOpenRoom to
                    // navigate once it has a room.
                    WideButton("대화", onClick = { scope.launch { openRoomFor(store, u, onOpenRoom) } })
                } else if (u.kind != AccountKind.Official) {
                    if (!blocked && store.friendState(u.id) == FriendState.Incoming) {
                        WideButton("수락", onClick = { store.acceptFriend(u.id) })
                        Spacer(Modifier.height(8.dp))
                        WideButton("거절", onClick = { store.rejectFriend(u.id) })
                    } else if (!blocked && store.friendState(u.id) == FriendState.Outgoing) {
                        // A pending outgoing request shows a disabled button with nothing to act
                        // on.
                        WideButton("요청함", enabled = false, onClick = {})
                    } else if (!blocked && store.friendState(u.id) == FriendState.Friends) {
                        WideButton("대화", onClick = { scope.launch { openRoomFor(store, u, onOpenRoom) } })
                        Spacer(Modifier.height(8.dp))
                        WideButton("친구 삭제", onClick = { store.removeFriend(u.id) })
                    } else if (!blocked && store.friendState(u.id) == null) {
                        WideButton("친구 요청", onClick = { store.requestFriend(u.id) })
                    }
                    Spacer(Modifier.height(8.dp))
                    if (blocked) {
                        WideButton("차단 해제", onClick = { store.unblock(u.id) })
                    } else {
                        WideButton("차단", onClick = { confirmBlock = true })
                    }
                }
                Spacer(Modifier.height(8.dp))
                // Report is offered for every account except yourself, whatever its kind or block
                // state. The draft carries only the user id and a null second field.
                WideButton("신고", onClick = { onReport(ReportDraft(u.id, null)) })
            }
        }
    }
    // Blocking goes through a confirmation, while unblocking above happens at once.
    if (confirmBlock) {
        AlertDialog(
            onDismissRequest = { confirmBlock = false },
            confirmButton = { TextButton({ store.block(userId); confirmBlock = false }) { Text("차단", color = Destructive) } },
            dismissButton = { TextButton({ confirmBlock = false }) { Text("취소") } },
            title = { Text("차단할까요?") },
        )
    }
}

/** 내 프로필 편집 — 사진·이름·아이디. 한 번에 저장. */
@Composable
fun MeEditScreen(store: ChatStore, onBack: () -> Unit) {
    val me = store.me
    // These fields are seeded from store.me on first composition only. remember has no key, so
    // later changes to me do not reset what the user typed.
    var name by remember { mutableStateOf(me?.displayName ?: "") }
    var handle by remember { mutableStateOf(me?.handle ?: "") }
    var photo by remember { mutableStateOf(me?.avatarJpeg) }
    var taken by remember { mutableStateOf(false) }
    var formatError by remember { mutableStateOf(false) }
    var saving by remember { mutableStateOf(false) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // A cancelled picker gives a null uri and leaves the photo alone. Otherwise the result of
    // shrinkFromUri with 512 replaces the photo.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) photo = shrinkFromUri(context, uri, 512)
    }
    // Input is already capped at 20 characters, so this check mainly rejects blank names. For
    // example, "   " trims to length 0 and fails.
    val nameOk = name.trim().length in 1..20
    // Once the handle has been changed, it can no longer be edited. Its validity is then ignored,
    // so name or photo edits can still be saved.
    val handleOk = (me?.handleChanged == true) || ChatRules.isValidHandle(handle)
    // Name is compared untrimmed here, and photo is a ByteArray compared by reference. Any newly
    // picked image therefore counts as a change unless it is the same array object.
    val dirty = me != null && (
        name != me.displayName ||
        photo != me.avatarJpeg ||
        (if (me.handleChanged) false else ChatRules.normalizedHandle(handle) != me.handle)
    )
    // saving blocks a second tap while the save coroutine runs.
    val canSave = me != null && dirty && nameOk && handleOk && !saving

    Scaffold(topBar = {
        TopAppBar(
            title = { },
            navigationIcon = { IconButton(onBack) { Icon(Icons.Default.ArrowBack, "뒤로") } },
            actions = {
                TextButton(
                    enabled = canSave,
                    onClick = {
                        val m = store.me ?: return@TextButton
                        saving = true
                        taken = false
                        formatError = false
                        scope.launch {
                            val nameChanged = name != m.displayName
                            val photoChanged = photo != m.avatarJpeg
                            val handleChanged = !m.handleChanged &&
                                ChatRules.normalizedHandle(handle) != m.handle
                            // The profile update runs before the handle change. If setHandle then
                            // fails, the name and photo are already sent and the screen stays open
                            // showing the error.
                            if (nameChanged || photoChanged) {
                                store.updateProfile(name.trim(), photo ?: m.avatarJpeg)
                            }
                            if (handleChanged) {
                                val ok = store.setHandle(ChatRules.normalizedHandle(handle))
                                // A failed setHandle is split by format. If the normalized handle
                                // fails isValidHandle, the format message shows. If it passes, the
                                // failure is reported as taken. Exactly one of the two flags ends
                                // up true.
                                if (!ok) {
                                    formatError = !ChatRules.isValidHandle(ChatRules.normalizedHandle(handle))
                                    taken = ChatRules.isValidHandle(ChatRules.normalizedHandle(handle))
                                    saving = false
                                    return@launch
                                }
                            }
                            // Success on every attempted step resets saving and leaves the screen.
                            saving = false
                            onBack()
                        }
                    },
                ) { Text("완료") }
            },
        )
    }) { padding ->
        Column(Modifier.padding(padding).padding(16.dp)) {
            TextButton(onClick = { pick.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }) {
                Text(if (photo != null) "사진 바꾸기" else "사진 추가")
            }
            OutlinedTextField(value = name, onValueChange = { name = it.take(20) }, modifier = Modifier.fillMaxWidth(), label = { Text("이름") }, singleLine = true)
            // Typing is lowercased, one leading "@" is stripped and the text is capped at 20
            // characters, so "@Kim_01" becomes "kim_01". Each edit also clears both error
            // messages.
            OutlinedTextField(
                value = handle,
                onValueChange = {
                    handle = it.lowercase().removePrefix("@").take(20)
                    taken = false
                    formatError = false
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !(me?.handleChanged == true),
                label = { Text("아이디") },
                prefix = { Text("@") },
                singleLine = true,
            )
            // The field above is disabled in this case as well, so the note explains why it cannot
            // be edited.
            if (me?.handleChanged == true) {
                Text("아이디는 한 번만 바꿀 수 있습니다.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            if (formatError) {
                Text("영문 소문자, 숫자, 밑줄. 3–20자.", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
            if (taken) {
                Text("이미 사용 중입니다.", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
            // ErrorLine shows the store's current notice below the form.
            ErrorLine(store.notice)
        }
    }
}

/** 친구 초대 — 초대링크를 보이고 나눈다. */
@Composable
fun InviteSheet(store: ChatStore, onClose: () -> Unit) {
    var link by remember { mutableStateOf("") }
    var note by remember { mutableStateOf<String?>(null) }
    var confirmRotate by remember { mutableStateOf(false) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // The link is fetched once when the sheet enters composition. A null result leaves it empty,
    // which keeps copy and share disabled.
    LaunchedEffect(Unit) { link = store.inviteUrl() ?: "" }

    ModalBottomSheet(onDismissRequest = onClose) {
        Column(Modifier.padding(16.dp).fillMaxWidth()) {
            Text("친구 초대", style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(12.dp))
            Text("링크를 연 사람이 나에게 친구 요청을 보냅니다.")
            // A single space stands in for a missing link so the padded line still takes room.
            Text(link.ifEmpty { " " }, modifier = Modifier.padding(vertical = 12.dp))
            if (!note.isNullOrBlank()) {
                Text(note!!, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // Copying puts the link on the system clipboard under the label "invite" and reports
            // it in the note line.
            WideButton("복사", enabled = link.isNotEmpty(), onClick = {
                val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                cm.setPrimaryClip(ClipData.newPlainText("invite", link))
                note = "링크를 복사했습니다."
            })
            Spacer(Modifier.height(8.dp))
            // Share sends the link as plain text through the system chooser, so the user picks the
            // target app.
            WideButton("공유", enabled = link.isNotEmpty(), onClick = {
                val i = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, link)
                }
                context.startActivity(Intent.createChooser(i, "공유"))
            })
            Spacer(Modifier.height(8.dp))
            WideButton("새로 만들기", onClick = { confirmRotate = true })
            Spacer(Modifier.height(24.dp))
        }
    }

    // The confirmation closes first, then the coroutine shows progress in the note line while the
    // new code is created.
    if (confirmRotate) {
        AlertDialog(
            onDismissRequest = { confirmRotate = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmRotate = false
                    scope.launch {
                        note = "새 링크를 만드는 중…"
                        // force = true asks the store for a new code even though one may already
                        // exist.
                        val created = store.createInviteCode(force = true)
                        // Only on success is consentInvite called and the displayed link replaced.
                        // On failure, the old link stays and the note shows the store's notice, or
                        // a fixed message when that is null.
                        if (created != null) {
                            store.consentInvite()
                            link = created
                            note = "새 링크가 준비되었습니다."
                        } else {
                            note = store.notice ?: "새 링크를 만들지 못했습니다."
                        }
                    }
                }) { Text("만들기") }
            },
            dismissButton = { TextButton({ confirmRotate = false }) { Text("취소") } },
            title = { Text("새 링크를 만들까요?") },
        )
    }
}

/** 초대 도착 → 가벼운 동의. */
@Composable
fun InviteRequestSheet(store: ChatStore) {
    // Swiping the sheet away and the "later" button both call dismissInvite, so closing without
    // choosing is treated the same as postponing.
    ModalBottomSheet(onDismissRequest = { store.dismissInvite() }) {
        Column(Modifier.padding(16.dp).fillMaxWidth()) {
            Text("친구 요청", style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(16.dp))
            // Accept and reject call the store directly. The sheet does not close itself, and its
            // caller decides whether it keeps showing.
            WideButton("수락", onClick = { store.acceptInvite() })
            Spacer(Modifier.height(8.dp))
            WideButton("거절", danger = true, onClick = { store.rejectInvite() })
            Spacer(Modifier.height(8.dp))
            TextButton(onClick = { store.dismissInvite() }, modifier = Modifier.fillMaxWidth()) {
                Text("나중에")
            }
            Spacer(Modifier.height(16.dp))
        }
    }
}
