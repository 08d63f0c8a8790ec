package com.obbero.chat.data

import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.obbero.chat.model.Account
import com.obbero.chat.model.ApiMessage
import com.obbero.chat.model.AppSession
import com.obbero.chat.model.ChatEvent
import com.obbero.chat.model.ChatMessage
import com.obbero.chat.model.ComposeBlock
import com.obbero.chat.model.Conversation
import com.obbero.chat.model.FriendState
import com.obbero.chat.model.InviteFollow
import com.obbero.chat.model.InviteOutcome
import com.obbero.chat.model.Membership
import com.obbero.chat.model.OfficialLink
import com.obbero.chat.model.ProfileSaveError
import com.obbero.chat.model.ReportDraft

/**
 * The app's state and actions, shared by every screen. What the screens read is Compose snapshot
 * state. Results of the suspending auth and profile calls are error messages: null means success.
 * (API SKELETON: bodies are being written.)
 */
class ChatStore(internal val client: ChatClient, private val prefs: SharedPreferences, private val app: Context) : ViewModel() {
    companion object {
        fun factory(context: Context): ViewModelProvider.Factory = ChatStoreFactory(context)
    }

    // ---- session and notices ----
    /** The signed-in user's id and whether the profile is complete; null while signed out. */
    var session: AppSession? = null
    /** A store-wide message line; [acknowledgeNotice] clears it. */
    var notice: String? = null
    /** False until [restore] has finished. */
    var restored: Boolean = false
        private set
    /** The signed-in user; null while signed out. */
    val me: Account? get() = TODO()

    /** Restores the saved session (Root calls this once at start). */
    suspend fun restore(): Unit = TODO()
    fun acknowledgeNotice(): Unit = TODO()
    fun showNotice(text: String): Unit = TODO()
    fun showApi(t: Throwable): Unit = TODO()

    // ---- auth ----
    suspend fun login(email: String, password: String): String? = TODO()
    suspend fun signup(email: String, password: String): String? = TODO()
    suspend fun resendSignup(email: String, password: String): String? = TODO()
    suspend fun verifySignup(email: String, code: String): String? = TODO()
    suspend fun requestReset(email: String): String? = TODO()
    suspend fun resetPassword(email: String, code: String, password: String): String? = TODO()
    suspend fun changePassword(current: String, newPassword: String): String? = TODO()
    /** Leaves the profile set-up: signs out and returns to the login. */
    fun cancelSignup(): Unit = TODO()
    fun logout(): Unit = TODO()
    suspend fun deleteAccount(): String? = TODO()

    // ---- own profile ----
    suspend fun saveProfile(name: String, handle: String, photo: ByteArray?): String? = TODO()
    suspend fun updateProfile(displayName: String, photo: ByteArray?): Unit = TODO()
    suspend fun setHandle(handle: String): Boolean = TODO()
    suspend fun saveMe(name: String, handle: String, photo: ByteArray?): ProfileSaveError? = TODO()

    // ---- people ----
    fun friendAccounts(): List<Account> = TODO()
    fun incomingRequests(): List<Account> = TODO()
    fun followedOfficials(): List<Account> = TODO()
    fun blockedAccounts(): List<Account> = TODO()
    fun account(userId: String): Account? = TODO()
    fun friendState(userId: String): FriendState? = TODO()
    fun isBlocked(userId: String): Boolean = TODO()
    suspend fun lookup(handle: String): Account? = TODO()
    fun requestFriend(userId: String): Unit = TODO()
    fun acceptFriend(userId: String): Unit = TODO()
    fun rejectFriend(userId: String): Unit = TODO()
    fun removeFriend(userId: String): Unit = TODO()
    fun block(userId: String): Unit = TODO()
    fun unblock(userId: String): Unit = TODO()
    /** Pull to refresh: reconnects the socket and reloads conversations and requests. */
    suspend fun receiveEvents(): Unit = TODO()

    // ---- invites ----
    /** The friend request that arrived through an invite link; Root shows InviteRequestSheet while set. */
    var inviteRequest: InviteOutcome? = null
        private set
    /** A conversation to open (an invite link or a push tapped); Root opens it, then calls [roomOpened]. */
    var roomRequest: InviteFollow? = null
        private set
    fun roomOpened(): Unit = TODO()
    suspend fun inviteUrl(): String? = TODO()
    suspend fun createInviteCode(force: Boolean = false): String? = TODO()
    fun consentInvite(): Unit = TODO()
    fun openInviteLink(raw: String): Unit = TODO()
    fun acceptInvite(): Unit = TODO()
    fun rejectInvite(): Unit = TODO()
    fun dismissInvite(): Unit = TODO()
    fun clearInviteState(): Unit = TODO()

    // ---- conversations ----
    /** The chat list: rooms not hidden, pinned first, then the latest activity first. */
    val conversations: List<Conversation> get() = TODO()
    fun conversation(id: String): Conversation? = TODO()
    fun unreadCount(conversationId: String): Int = TODO()
    fun lastMessage(conversationId: String): ChatMessage? = TODO()
    /** The direct room with a person, or the room of a followed official account; null on failure. */
    suspend fun openChat(userId: String): String? = TODO()
    suspend fun openGroup(memberIds: List<String>, title: String): String? = TODO()
    fun activeMembers(conversation: Conversation): List<Membership> = TODO()
    fun isOwner(conversation: Conversation): Boolean = TODO()
    fun isOfficial(conversation: Conversation): Boolean = TODO()
    fun otherAccount(conversation: Conversation): Account? = TODO()
    fun conversationTitle(conversation: Conversation): String = TODO()
    fun rename(conversationId: String, title: String): Unit = TODO()
    /** The group photo is kept on this device only. */
    fun setGroupPhoto(conversationId: String, jpeg: ByteArray): Unit = TODO()
    suspend fun reloadRemote(): Unit = TODO()
    suspend fun loadRoom(conversationId: String): Unit = TODO()
    fun setMuted(conversationId: String, muted: Boolean): Unit = TODO()
    fun setPinned(conversationId: String, pinned: Boolean): Unit = TODO()
    fun leave(conversationId: String): Unit = TODO()
    fun inviteMembers(conversationId: String, userIds: List<String>): Unit = TODO()
    fun removeMember(conversationId: String, userId: String): Unit = TODO()
    /** Hides every message of the room on this device. */
    fun clearConversation(conversationId: String): Unit = TODO()
    /** The official account's link in this room; null for other rooms. */
    fun officialLink(conversation: Conversation): OfficialLink? = TODO()
    fun setBroadcastOptOut(conversationId: String, optOut: Boolean): Unit = TODO()

    // ---- messages ----
    /** The room's messages, oldest first, without those hidden on this device. */
    fun messages(conversationId: String): List<ChatMessage> = TODO()
    fun message(id: String): ChatMessage? = TODO()
    /** How many other active members have not read this message yet. */
    fun unreadBy(message: ChatMessage): Int = TODO()
    fun hasOlder(conversationId: String): Boolean = TODO()
    suspend fun loadOlder(conversationId: String): Boolean = TODO()
    fun markRead(conversationId: String): Unit = TODO()
    fun noteTyping(conversationId: String, typing: Boolean): Unit = TODO()
    /** Display names of the members typing in the room right now. */
    fun typingNames(conversationId: String): List<String> = TODO()
    fun sendText(conversationId: String, text: String, replyTo: String?): Unit = TODO()
    fun sendImage(conversationId: String, jpeg: ByteArray, text: String, replyTo: String?): Unit = TODO()
    fun retry(message: ChatMessage): Unit = TODO()
    fun replyPreview(messageId: String): String = TODO()
    fun composeBlock(conversationId: String): ComposeBlock? = TODO()
    fun hide(message: ChatMessage): Unit = TODO()
    fun canRevoke(message: ChatMessage): Boolean = TODO()
    fun revoke(message: ChatMessage): Unit = TODO()
    /** The photo's bytes: the local copy, or downloaded from its URL; null if neither. */
    suspend fun photo(messageId: String): ByteArray? = TODO()
    /** Sends the report; false (with a notice) on failure. */
    suspend fun report(draft: ReportDraft, reason: String): Boolean = TODO()
    fun merge(message: ChatMessage): Unit = TODO()
    fun mapMessage(m: ApiMessage): ChatMessage = TODO()
    fun markFailed(clientMsgId: String): Unit = TODO()
    fun noteInboxClosed(t: Throwable, conversationId: String): Unit = TODO()
    fun keepReply(clientMsgId: String, replyTo: String?): Unit = TODO()
    suspend fun apply(event: ChatEvent): Unit = TODO()

    // ---- push ----
    var notificationsEnabled: Boolean = true
        private set
    var previewEnabled: Boolean = true
        private set
    fun setNotifications(enabled: Boolean): Unit = TODO()
    fun setPreview(enabled: Boolean): Unit = TODO()
    fun openFromPush(conversationId: String, messageId: String?): Unit = TODO()
    suspend fun syncPush(): Unit = TODO()
}
