package com.obbero.chat.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.People
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.obbero.chat.data.ChatStore
import com.obbero.chat.model.ReportDraft

/** The screens pushed over the signed-in home. */
private sealed class Screen {
    data class User(val id: String) : Screen()
    data object MeEdit : Screen()
    data class Room(val id: String) : Screen()
    data class Info(val id: String) : Screen()
    data class Media(val messageId: String) : Screen()
    data object Settings : Screen()
    data object Password : Screen()
    data object Blocked : Screen()
    data object Delete : Screen()
}

/** Chooses between the login, the first-run profile and the signed-in app, and keeps its back stack. */
@Composable
fun Root(store: ChatStore) {
    LaunchedEffect(Unit) { store.restore() }
    val session = store.session
    // Each sign-in starts from the home with the friends tab.
    val stack = remember(session?.meId) { mutableStateListOf<Screen>() }
    var tab by remember(session?.meId) { mutableIntStateOf(0) }
    var newChat by remember { mutableStateOf(false) }
    var report by remember { mutableStateOf<ReportDraft?>(null) }
    val signedIn = store.restored && session?.profileComplete == true

    // A room asked for by a push tap or an invite link opens over the home; one asked for before
    // the sign-in finished waits until then.
    val request = store.roomRequest
    LaunchedEffect(request, signedIn) {
        if (!signedIn || request == null) return@LaunchedEffect
        val room = Screen.Room(request.conversationId)
        if (stack.lastOrNull() != room) stack.add(room)
        store.roomOpened()
    }

    when {
        !store.restored -> Unit
        session == null -> StartScreen(store)
        !session.profileComplete -> ProfileSetupScreen(store)
        else -> {
            val back: () -> Unit = { stack.removeLastOrNull() }
            BackHandler(enabled = stack.isNotEmpty(), onBack = back)
            when (val top = stack.lastOrNull()) {
                null -> Scaffold(bottomBar = {
                    NavigationBar {
                        NavigationBarItem(
                            selected = tab == 0, onClick = { tab = 0 },
                            icon = { Icon(Icons.Default.People, null) }, label = { Text("친구") },
                        )
                        NavigationBarItem(
                            selected = tab == 1, onClick = { tab = 1 },
                            icon = { Icon(Icons.AutoMirrored.Filled.Chat, null) }, label = { Text("채팅") },
                        )
                    }
                }) { padding ->
                    // The tabs have their own Scaffolds; the insets this one applied are not applied again.
                    Box(Modifier.padding(padding).consumeWindowInsets(padding)) {
                        if (tab == 0) {
                            FriendListScreen(
                                store, onMe = { stack.add(Screen.MeEdit) }, onSettings = { stack.add(Screen.Settings) },
                                onUser = { stack.add(Screen.User(it)) }, onFind = { newChat = true },
                            )
                        } else {
                            ChatListScreen(store, onOpen = { stack.add(Screen.Room(it)) }, onNew = { newChat = true })
                        }
                    }
                }
                is Screen.User -> UserProfileScreen(
                    store, top.id, back, onOpenRoom = { stack.add(Screen.Room(it)) }, onReport = { report = it },
                )
                Screen.MeEdit -> MeEditScreen(store, back)
                is Screen.Room -> ChatRoomScreen(
                    store, top.id, back, onInfo = { stack.add(Screen.Info(top.id)) },
                    onMedia = { stack.add(Screen.Media(it)) }, onReport = { report = it },
                )
                is Screen.Info -> ChatInfoScreen(
                    store, top.id, back, onUser = { stack.add(Screen.User(it)) }, onLeft = { stack.clear() },
                )
                is Screen.Media -> MediaScreen(store, top.messageId, back)
                Screen.Settings -> SettingsScreen(
                    store, back, onPassword = { stack.add(Screen.Password) },
                    onBlocked = { stack.add(Screen.Blocked) }, onDelete = { stack.add(Screen.Delete) },
                )
                Screen.Password -> PasswordScreen(store, back)
                Screen.Blocked -> BlockedListScreen(store, back)
                Screen.Delete -> DeleteAccountScreen(store, back)
            }
            if (newChat) {
                NewChatSheet(
                    store, onClose = { newChat = false },
                    onOpen = { newChat = false; stack.add(Screen.Room(it)) },
                    onUser = { newChat = false; stack.add(Screen.User(it)) },
                )
            }
            report?.let { ReportSheet(store, it, onClose = { report = null }) }
            if (store.inviteRequest != null) InviteRequestSheet(store)
        }
    }
}
