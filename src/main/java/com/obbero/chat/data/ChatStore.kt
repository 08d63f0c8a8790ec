package com.obbero.chat.data

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.obbero.chat.model.Account
import com.obbero.chat.model.AccountKind
import com.obbero.chat.model.AccountStatus
import com.obbero.chat.model.ApiConversation
import com.obbero.chat.model.ApiException
import com.obbero.chat.model.ApiFriendRequest
import com.obbero.chat.model.ApiMessage
import com.obbero.chat.model.ApiUser
import com.obbero.chat.model.AppSession
import com.obbero.chat.model.ChatEvent
import com.obbero.chat.model.ChatMessage
import com.obbero.chat.model.ComposeBlock
import com.obbero.chat.model.Conversation
import com.obbero.chat.model.ConversationKind
import com.obbero.chat.model.DeliveryState
import com.obbero.chat.model.FriendState
import com.obbero.chat.model.InviteFollow
import com.obbero.chat.model.InviteOutcome
import com.obbero.chat.model.MemberRole
import com.obbero.chat.model.Membership
import com.obbero.chat.model.MessageKind
import com.obbero.chat.model.MessageOrigin
import com.obbero.chat.model.OfficialLink
import com.obbero.chat.model.ProfileSaveError
import com.obbero.chat.model.ReportDraft
import com.obbero.chat.model.SyncRoom
import com.obbero.chat.push.DevicePush
import java.io.File
import java.net.URL
import java.time.Instant
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The app's state and actions, shared by every screen. What the screens read is Compose snapshot
 * state, written on the main thread. Results of the suspending auth and profile calls are error
 * messages: null means success. Fire-and-forget actions report failures through [notice].
 *
 * The server does not give everything the screens show; the store keeps these itself, per signed-in
 * user: the blocked accounts, whether the handle was already changed, reply links, the broadcast
 * opt-outs, the invite consent, the sync cursor, group photos and the bytes of photos sent here.
 */
class ChatStore(internal val client: ChatClient, private val prefs: SharedPreferences, private val app: Context) : ViewModel() {
    companion object {
        fun factory(context: Context): ViewModelProvider.Factory = ChatStoreFactory(context)
    }

    // ---- session and notices ----
    /** The signed-in user's id and whether the profile is complete; null while signed out. */
    var session by mutableStateOf<AppSession?>(null)
    /** A store-wide message line; [acknowledgeNotice] clears it. */
    var notice by mutableStateOf<String?>(null)
    /** False until [restore] has finished. */
    var restored by mutableStateOf(false)
        private set
    /** The signed-in user; null while signed out. */
    val me: Account? get() = session?.let { accounts[it.meId] }

    private val accounts = mutableStateMapOf<String, Account>()
    private val rooms = mutableStateMapOf<String, Conversation>()
    private val unread = mutableStateMapOf<String, Int>()
    private val roomMessages = mutableStateMapOf<String, List<ChatMessage>>()
    private val typing = mutableStateMapOf<String, Set<String>>()
    private val typingJobs = HashMap<String, Job>()
    private val sentTyping = HashMap<String, Boolean>()
    private val closedInboxes = mutableStateMapOf<String, Boolean>()
    private val blocked = mutableStateMapOf<String, Account>()
    private var incoming by mutableStateOf<List<ApiFriendRequest>>(emptyList())
    private var outgoing by mutableStateOf<List<ApiFriendRequest>>(emptyList())
    private val bioAsked = HashSet<String>()
    private var optOuts by mutableStateOf<Set<String>>(emptySet())
    private var pendingInvite: String? = null

    // A token that FCM hands over while signed in goes to the server at once. Held here because
    // preferences keep their listeners only weakly.
    private val tokenListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == "fcm_token" && session != null) viewModelScope.launch { sendDevice() }
    }

    init {
        client.onEvent = { event -> viewModelScope.launch { applyEvent(event) } }
        client.onSessionLost = { viewModelScope.launch { handleSessionLost() } }
        prefs.registerOnSharedPreferenceChangeListener(tokenListener)
    }

    override fun onCleared() {
        prefs.unregisterOnSharedPreferenceChangeListener(tokenListener)
        client.disconnect()
    }

    /** Restores the saved session (Root calls this once at start). */
    suspend fun restore() {
        // The saved user may predate the last profile change, so it is asked for again when reachable.
        if (client.restore()) signedIn(runCatching { client.me() }.getOrNull() ?: client.currentUser!!)
        else notice = client.lastFailure
        restored = true
    }

    fun acknowledgeNotice() { notice = null }

    fun showNotice(text: String) { notice = text }

    fun showApi(t: Throwable) {
        notice = (t as? ApiException)?.message ?: "일시적인 오류입니다."
    }

    /** Runs [block]; an API failure becomes its message, anything else the generic one. */
    private suspend fun attempt(block: suspend () -> Unit): String? = try {
        block(); null
    } catch (e: CancellationException) {
        throw e
    } catch (e: ApiException) {
        e.message
    } catch (e: Exception) {
        "일시적인 오류입니다."
    }

    /** Launches a fire-and-forget action whose failure shows as the notice. */
    private fun act(block: suspend () -> Unit) {
        viewModelScope.launch { attempt(block)?.let { notice = it } }
    }

    // ---- auth ----
    suspend fun login(email: String, password: String): String? = attempt { signedIn(client.login(email, password)) }

    suspend fun signup(email: String, password: String): String? = attempt { client.register(email, password) }

    suspend fun resendSignup(email: String, password: String): String? = attempt { client.register(email, password) }

    suspend fun verifySignup(email: String, code: String): String? =
        attempt { signedIn(client.verifyRegistration(email, code)) }

    suspend fun requestReset(email: String): String? = attempt { client.requestPasswordCode(email) }

    suspend fun resetPassword(email: String, code: String, password: String): String? =
        attempt { client.resetPassword(email, code, password) }

    suspend fun changePassword(current: String, newPassword: String): String? =
        attempt { client.changePassword(current, newPassword) }

    /** Leaves the profile set-up: signs out and returns to the login. */
    fun cancelSignup() = logout()

    fun logout() {
        signedOut()
        viewModelScope.launch { runCatching { client.logout() } }
    }

    suspend fun deleteAccount(): String? = attempt {
        client.deleteAccount()
        signedOut()
    }

    private suspend fun signedIn(user: ApiUser) {
        accounts.clear(); rooms.clear(); unread.clear(); roomMessages.clear(); typing.clear()
        closedInboxes.clear(); blocked.clear(); incoming = emptyList(); outgoing = emptyList()
        remember(user)
        loadBlocked(user.id)
        session = AppSession(user.id, isComplete(user))
        optOuts = prefs.getStringSet(mine("opt_out"), emptySet())!!.toSet()
        notice = null
        // The session takes the signing-in screen away, and with it the scope this may run in.
        withContext(NonCancellable) {
            client.connect()
            attempt { reloadRemote() }?.let { notice = it }
            attempt { sendDevice() }
            viewModelScope.launch { openPendingInvite() }
        }
    }

    private fun signedOut() {
        session = null
        // A notice of the signed-in screens (a taken handle, say) would otherwise greet the login form.
        notice = null
        clearInviteState()
    }

    private fun isComplete(user: ApiUser) = !user.handle.isNullOrEmpty() && !user.displayName.isNullOrEmpty()

    // ---- own profile ----
    suspend fun saveProfile(name: String, handle: String, photo: ByteArray?): String? {
        val msg = attempt {
            val key = photo?.let { client.uploadAvatar(it) }
            val user = client.updateProfile(ChatRules.normalizedHandle(handle), name.trim(), key)
            remember(user, photo)
            session = AppSession(user.id, isComplete(user))
        }
        // The set-up screen shows the notice under the handle field.
        notice = msg
        if (msg == null) viewModelScope.launch { openPendingInvite() }
        return msg
    }

    /** A photo equal to the stored one (by identity) is not uploaded again. */
    suspend fun updateProfile(displayName: String, photo: ByteArray?) {
        attempt {
            val old = me
            val key = if (photo != null && photo !== old?.avatarJpeg) client.uploadAvatar(photo) else null
            remember(client.updateProfile(null, displayName, key), photo ?: old?.avatarJpeg)
        }?.let { notice = it }
    }

    suspend fun setHandle(handle: String): Boolean = try {
        val user = client.updateProfile(handle, null, null)
        prefs.edit().putBoolean(mine("handle_changed"), true).apply()
        remember(user)
        true
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        false
    }

    suspend fun saveMe(name: String, handle: String, photo: ByteArray?): ProfileSaveError? {
        val m = me ?: return ProfileSaveError.InvalidName
        if (name.trim().length !in 1..20) return ProfileSaveError.InvalidName
        val normalized = ChatRules.normalizedHandle(handle)
        val handleEdited = !m.handleChanged && normalized != m.handle
        if (handleEdited && !ChatRules.isValidHandle(normalized)) return ProfileSaveError.InvalidHandle
        updateProfile(name.trim(), photo ?: m.avatarJpeg)
        if (handleEdited && !setHandle(normalized)) return ProfileSaveError.HandleTaken
        return null
    }

    // ---- people ----
    /** People with whom a direct room is open on both sides. */
    fun friendAccounts(): List<Account> = directPeers(AccountKind.Person).sortedBy { it.displayName }

    fun incomingRequests(): List<Account> = incoming.mapNotNull { accounts[it.user.id] }

    fun followedOfficials(): List<Account> = directPeers(AccountKind.Official).sortedBy { it.displayName }

    fun blockedAccounts(): List<Account> = blocked.values.sortedBy { it.displayName }

    fun account(userId: String): Account? = accounts[userId] ?: blocked[userId]

    fun friendState(userId: String): FriendState? = when {
        incoming.any { it.user.id == userId } -> FriendState.Incoming
        outgoing.any { it.user.id == userId } -> FriendState.Outgoing
        directPeers(AccountKind.Person).any { it.id == userId } -> FriendState.Friends
        else -> null
    }

    fun isBlocked(userId: String): Boolean = blocked.containsKey(userId)

    private fun directPeers(kind: AccountKind): List<Account> = rooms.values
        .filter { it.kind == ConversationKind.Direct && it.memberships.all { m -> m.leftAt == null } }
        .mapNotNull { otherAccount(it) }
        .filter { it.kind == kind && !isBlocked(it.id) }
        .distinctBy { it.id }

    suspend fun lookup(handle: String): Account? = try {
        val (user, isBlocked) = client.user(ChatRules.normalizedHandle(handle))
        remember(user)
        // The answer tells the block list only; an official account's block is kept on its link.
        if (isBlocked) keepBlocked(user.id) else if (user.officialAccountId == null) dropBlocked(user.id)
        accounts[user.id]
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        null
    }

    fun requestFriend(userId: String) = act {
        client.requestFriend(userId, null)
        reloadRemote()
    }

    /** The screens pass user ids; the server answers requests by their own ids. */
    fun acceptFriend(userId: String) {
        val request = incoming.find { it.user.id == userId } ?: return
        act { client.acceptFriend(request.id); reloadRemote() }
    }

    fun rejectFriend(userId: String) {
        val request = incoming.find { it.user.id == userId } ?: return
        act { client.rejectFriend(request.id); reloadRemote() }
    }

    fun removeFriend(userId: String) = act {
        client.removeFriend(userId)
        reloadRemote()
    }

    /** An official account is blocked through its link, a person through the block list. */
    fun block(userId: String) = act {
        val official = account(userId)?.officialAccountId
        if (official != null) client.updateOfficialLink(official, null, true) else client.block(userId)
        keepBlocked(userId)
        reloadRemote()
    }

    fun unblock(userId: String) = act {
        val official = account(userId)?.officialAccountId
        if (official != null) client.updateOfficialLink(official, null, false) else client.unblock(userId)
        dropBlocked(userId)
        reloadRemote()
    }

    /** Pull to refresh: reconnects the socket and reloads conversations and requests. */
    suspend fun receiveEvents() {
        client.connect()
        attempt { reloadRemote() }?.let { notice = it }
    }

    private fun loadBlocked(meId: String) {
        val json = JSONObject(prefs.getString("blocked.$meId", null) ?: "{}")
        json.keys().forEach { id -> blocked[id] = toAccount(parseUser(json.getJSONObject(id)), null) }
    }

    private fun keepBlocked(userId: String) {
        blocked[userId] = account(userId) ?: return
        saveBlocked()
    }

    private fun dropBlocked(userId: String) {
        if (blocked.remove(userId) != null) saveBlocked()
    }

    private fun saveBlocked() {
        val json = JSONObject()
        blocked.values.forEach { a ->
            json.put(a.id, JSONObject().put("id", a.id).put("handle", a.handle).put("display_name", a.displayName)
                .put("avatar_url", a.avatarUrl).put("official_account_id", a.officialAccountId)
                .put("kind", if (a.kind == AccountKind.Official) "official" else "person"))
        }
        prefs.edit().putString(mine("blocked"), json.toString()).apply()
    }

    // ---- invites ----
    /** The friend request that arrived through an invite link; Root shows InviteRequestSheet while set. */
    var inviteRequest by mutableStateOf<InviteOutcome?>(null)
        private set
    /** A conversation to open (an invite link or a push tapped); Root opens it, then calls [roomOpened]. */
    var roomRequest by mutableStateOf<InviteFollow?>(null)
        private set

    fun roomOpened() { roomRequest = null }

    /** The own link, once the user has agreed to make one ([consentInvite]); null before that or on failure. */
    suspend fun inviteUrl(): String? {
        if (!prefs.getBoolean(mine("invite_consent"), false)) return null
        return try {
            ChatApi.inviteUrl(client.inviteLink())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            showApi(e); null
        }
    }

    /** force = true makes a new code even if one exists; the result is the link. */
    suspend fun createInviteCode(force: Boolean = false): String? = try {
        ChatApi.inviteUrl(if (force) client.rotateInvite() else client.inviteLink())
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        showApi(e); null
    }

    /** Records that the user chose to make a link, so the invite sheet shows it from now on. */
    fun consentInvite() {
        prefs.edit().putBoolean(mine("invite_consent"), true).apply()
    }

    /** Links of other hosts or shapes are ignored; a valid one waits until someone is signed in. */
    fun openInviteLink(raw: String) {
        pendingInvite = ChatApi.inviteCode(raw) ?: return
        if (session?.profileComplete == true) viewModelScope.launch { openPendingInvite() }
    }

    private suspend fun openPendingInvite() {
        if (session?.profileComplete != true) return
        val code = pendingInvite ?: return
        pendingInvite = null
        attempt {
            val opened = client.openInvite(code)
            reloadRemote()
            if (opened.requestId != null) {
                inviteRequest = InviteOutcome(requestId = opened.requestId, userId = opened.userId)
            } else if (opened.conversationId != null) {
                roomRequest = InviteFollow(conversationId = opened.conversationId)
            }
        }?.let { notice = it }
    }

    fun acceptInvite() {
        val outcome = inviteRequest ?: return
        inviteRequest = null
        act {
            val conversationId = client.acceptFriend(outcome.requestId)
            reloadRemote()
            roomRequest = InviteFollow(conversationId = conversationId)
        }
    }

    fun rejectInvite() {
        val outcome = inviteRequest ?: return
        inviteRequest = null
        act { client.rejectFriend(outcome.requestId); reloadRemote() }
    }

    /** Neither accepts nor rejects: the request stays among the incoming ones. */
    fun dismissInvite() { inviteRequest = null }

    fun clearInviteState() {
        inviteRequest = null
        pendingInvite = null
        roomRequest = null
    }

    // ---- conversations ----
    /** The chat list: rooms not hidden, pinned first, then the latest activity first. */
    val conversations: List<Conversation>
        get() = rooms.values.filter { !it.hiddenFromList }
            .sortedWith(compareByDescending<Conversation> { it.pinned }.thenByDescending { it.updatedAt })

    fun conversation(id: String): Conversation? = rooms[id]

    fun unreadCount(conversationId: String): Int = unread[conversationId] ?: 0

    fun lastMessage(conversationId: String): ChatMessage? = messages(conversationId).lastOrNull()

    /** The direct room with a person, or the room of a followed official account; null on failure. */
    suspend fun openChat(userId: String): String? = try {
        val official = account(userId)?.officialAccountId
        val id = if (official != null) client.follow(official) else client.createDirect(userId)
        reloadRemote()
        id
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        showApi(e); null
    }

    /** A blank title becomes the suggested one; more than [ChatRules.groupLimit] people in all are refused. */
    suspend fun openGroup(memberIds: List<String>, title: String): String? {
        if (memberIds.size + 1 > ChatRules.groupLimit) {
            showNotice("인원 상한은 ${ChatRules.groupLimit}명입니다."); return null
        }
        val name = title.trim().ifEmpty { ChatRules.suggestedGroupTitle(memberIds.mapNotNull { account(it)?.displayName }) }
        return try {
            client.createGroup(name, memberIds).also { reloadRemote() }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            showApi(e); null
        }
    }

    fun activeMembers(conversation: Conversation): List<Membership> =
        conversation.memberships.filter { it.leftAt == null }.sortedWith(MembershipByJoinedAt())

    fun isOwner(conversation: Conversation): Boolean =
        conversation.memberships.any { it.userId == session?.meId && it.role == MemberRole.Owner }

    fun isOfficial(conversation: Conversation): Boolean =
        conversation.kind != ConversationKind.Group && otherAccount(conversation)?.kind == AccountKind.Official

    fun otherAccount(conversation: Conversation): Account? =
        if (conversation.kind == ConversationKind.Group) null
        else conversation.memberships.firstOrNull { it.userId != session?.meId }?.let { account(it.userId) }

    fun conversationTitle(conversation: Conversation): String =
        if (conversation.kind == ConversationKind.Group) {
            conversation.title.ifBlank {
                ChatRules.suggestedGroupTitle(activeMembers(conversation).filter { it.userId != session?.meId }
                    .mapNotNull { account(it.userId)?.displayName })
            }
        } else {
            otherAccount(conversation)?.displayName ?: conversation.title
        }

    fun rename(conversationId: String, title: String) {
        viewModelScope.launch { renameConversation(title, conversationId) }
    }

    /** The group photo is kept on this device only. */
    fun setGroupPhoto(conversationId: String, jpeg: ByteArray) {
        photoFile(conversationId).writeBytes(jpeg)
        rooms[conversationId]?.let { rooms[conversationId] = it.copy(photoJpeg = jpeg) }
    }

    private fun photoFile(conversationId: String) = File(app.filesDir, "room-$conversationId.jpg")

    suspend fun reloadRemote() {
        val list = client.conversations()
        val requests = client.friendRequests()
        list.forEach { keepRoom(it) }
        rooms.keys.filter { id -> list.none { it.id == id } }.forEach { rooms.remove(it) }
        (requests.incoming + requests.outgoing).forEach { remember(it.user) }
        incoming = requests.incoming
        outgoing = requests.outgoing
        // Lists carry no bio: an official account's profile is asked for once.
        accounts.values.filter { it.kind == AccountKind.Official && it.handle.isNotEmpty() && bioAsked.add(it.id) }
            .forEach { a -> runCatching { remember(client.user(a.handle).first) } }
    }

    private fun keepRoom(api: ApiConversation) {
        val old = rooms[api.id]
        val meId = session?.meId
        api.members.forEach { m ->
            val known = account(m.userId)
            accounts[m.userId] = Account(
                id = m.userId,
                kind = if (m.kind == "official") AccountKind.Official else AccountKind.Person,
                handle = m.handle.orEmpty(),
                displayName = m.displayName ?: m.handle.orEmpty(),
                bio = known?.bio.orEmpty(),
                avatarJpeg = known?.avatarJpeg,
                status = known?.status ?: AccountStatus.Active,
                handleChanged = known?.handleChanged ?: false,
                verified = m.kind == "official",
                avatarUrl = m.avatarUrl,
                officialAccountId = known?.officialAccountId,
                acceptsUserMessages = m.acceptsUserMessages,
            )
        }
        val now = Instant.now()
        val memberships = api.members.map { m ->
            val before = old?.memberships?.find { it.userId == m.userId }
            Membership(
                userId = m.userId,
                role = if (m.role == "owner") MemberRole.Owner else MemberRole.Member,
                lastReadSeq = before?.lastReadSeq ?: 0,
                joinedAt = before?.joinedAt ?: now,
                leftAt = m.leftAt?.let { runCatching { Instant.parse(it) }.getOrNull() },
            )
        }
        val last = api.lastMessage?.let { mapMessage(it) }
        rooms[api.id] = Conversation(
            id = api.id,
            kind = if (api.type == "group") ConversationKind.Group else ConversationKind.Direct,
            title = api.title.orEmpty(),
            photoJpeg = old?.photoJpeg ?: photoFile(api.id).takeIf { it.exists() }?.readBytes(),
            imageUrl = api.imageUrl,
            memberships = memberships,
            pinned = api.pinned,
            muted = api.muted,
            // Rooms the user left stay reachable (a push may open one) but leave the list.
            hiddenFromList = memberships.any { it.userId == meId && it.leftAt != null },
            createdAt = old?.createdAt ?: now,
            updatedAt = last?.createdAt ?: old?.updatedAt ?: now,
        )
        unread[api.id] = api.unreadCount
        if (last != null) merge(last)
    }

    /** Room pull-to-refresh and first load: the latest page, then the members' read positions. */
    suspend fun loadRoom(conversationId: String) {
        attempt {
            if (rooms[conversationId] == null) reloadRemote()
            val page = client.messages(conversationId, null, null)
            page.forEach { merge(mapMessage(it)) }
            // sync names the room's read positions; asking from just before its newest message keeps it small.
            page.lastOrNull()?.let { newest ->
                val after = mapMessage(newest).createdAt.minusMillis(1).toString()
                client.sync(after).filter { it.id == conversationId }.forEach { applySync(it) }
            }
        }?.let { notice = it }
    }

    fun setMuted(conversationId: String, muted: Boolean) {
        rooms[conversationId]?.let { rooms[conversationId] = it.copy(muted = muted) }
        act { client.updateConversation(conversationId, muted = muted) }
    }

    fun setPinned(conversationId: String, pinned: Boolean) {
        rooms[conversationId]?.let { rooms[conversationId] = it.copy(pinned = pinned) }
        act { client.updateConversation(conversationId, pinned = pinned) }
    }

    fun leave(conversationId: String) = act {
        client.leave(conversationId)
        reloadRemote()
    }

    fun inviteMembers(conversationId: String, userIds: List<String>) {
        val room = rooms[conversationId] ?: return
        if (activeMembers(room).size + userIds.size > ChatRules.groupLimit) {
            showNotice("인원 상한은 ${ChatRules.groupLimit}명입니다."); return
        }
        act { client.invite(conversationId, userIds); reloadRemote() }
    }

    fun removeMember(conversationId: String, userId: String) = act {
        client.removeMember(conversationId, userId)
        reloadRemote()
    }

    /** Hides every message of the room on this device. */
    fun clearConversation(conversationId: String) {
        val shown = messages(conversationId)
        roomMessages[conversationId] = roomMessages[conversationId].orEmpty().map { it.copy(hiddenForMe = true) }
        viewModelScope.launch { hideMessages(shown.filter { it.delivery == DeliveryState.Sent }.map { it.id }) }
    }

    /** The official account's link in this room; null for other rooms. */
    fun officialLink(conversation: Conversation): OfficialLink? {
        val official = otherAccount(conversation)?.takeIf { isOfficial(conversation) }?.officialAccountId ?: return null
        return OfficialLink(official, official in optOuts)
    }

    fun setBroadcastOptOut(conversationId: String, optOut: Boolean) {
        val link = rooms[conversationId]?.let { officialLink(it) } ?: return
        optOuts = if (optOut) optOuts + link.accountId else optOuts - link.accountId
        prefs.edit().putStringSet(mine("opt_out"), optOuts).apply()
        act { client.updateOfficialLink(link.accountId, optOut, null) }
    }

    // ---- messages ----
    /** The room's messages, oldest first, without those hidden on this device. */
    fun messages(conversationId: String): List<ChatMessage> =
        roomMessages[conversationId].orEmpty().filter { !it.hiddenForMe }

    fun message(id: String): ChatMessage? = roomMessages.values.firstNotNullOfOrNull { list -> list.find { it.id == id } }

    /** How many other active members have not read this message yet. */
    fun unreadBy(message: ChatMessage): Int {
        if (message.delivery != DeliveryState.Sent) return 0
        val room = rooms[message.conversationId] ?: return 0
        return activeMembers(room).count { it.userId != message.senderId && it.lastReadSeq < message.seq }
    }

    /** Older pages exist while the oldest loaded message is not the room's first. */
    fun hasOlder(conversationId: String): Boolean =
        (roomMessages[conversationId].orEmpty().filter { it.delivery == DeliveryState.Sent }.minOfOrNull { it.seq } ?: 1) > 1

    suspend fun loadOlder(conversationId: String): Boolean = try {
        val oldest = roomMessages[conversationId].orEmpty().filter { it.delivery == DeliveryState.Sent }.minOfOrNull { it.seq }
        client.messages(conversationId, null, oldest).forEach { merge(mapMessage(it)) }
        true
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        false
    }

    fun markRead(conversationId: String) {
        val newest = roomMessages[conversationId].orEmpty().filter { it.delivery == DeliveryState.Sent }.maxOfOrNull { it.seq } ?: return
        unread[conversationId] = 0
        viewModelScope.launch { runCatching { client.read(conversationId, newest) } }
    }

    /** Only a change between typing and not typing is sent. */
    fun noteTyping(conversationId: String, typing: Boolean) {
        if (sentTyping[conversationId] == typing) return
        sentTyping[conversationId] = typing
        client.sendTyping(conversationId, typing)
    }

    /** Display names of the members typing in the room right now. */
    fun typingNames(conversationId: String): List<String> =
        typing[conversationId].orEmpty().mapNotNull { account(it)?.displayName }

    fun sendText(conversationId: String, text: String, replyTo: String?) {
        val clientMsgId = client.newId()
        merge(pending(conversationId, clientMsgId, MessageKind.Text, text, null, replyTo))
        viewModelScope.launch {
            try {
                val sent = client.sendMessage(conversationId, clientMsgId, text)
                merge(mapMessage(sent).copy(replyToId = replyTo))
                keepReply(clientMsgId, replyTo)
            } catch (e: CancellationException) {
                throw e
            } catch (t: Exception) {
                markFailed(clientMsgId); noteInboxClosed(t, conversationId); showApi(t)
            }
        }
    }

    fun sendImage(conversationId: String, jpeg: ByteArray, text: String, replyTo: String?) {
        val clientMsgId = client.newId()
        merge(pending(conversationId, clientMsgId, MessageKind.Image, text.ifEmpty { "사진" }, jpeg, replyTo))
        viewModelScope.launch { sendImage(jpeg, conversationId, clientMsgId, text, replyTo) }
    }

    fun retry(message: ChatMessage) {
        merge(message.copy(delivery = DeliveryState.Sending))
        viewModelScope.launch { retryMessage(message) }
    }

    private fun pending(conversationId: String, clientMsgId: String, kind: MessageKind, body: String, jpeg: ByteArray?, replyTo: String?) =
        ChatMessage(
            id = clientMsgId, clientMsgId = clientMsgId, conversationId = conversationId,
            senderId = session?.meId.orEmpty(), seq = Int.MAX_VALUE, kind = kind, origin = MessageOrigin.User,
            body = body, imageJpeg = jpeg, replyToId = replyTo, createdAt = Instant.now(),
            delivery = DeliveryState.Sending, hiddenForMe = false,
        )

    fun replyPreview(messageId: String): String {
        val m = message(messageId) ?: return ""
        val text = when (m.kind) {
            MessageKind.Deleted -> "삭제된 메시지입니다."
            MessageKind.Image -> m.body.ifEmpty { "사진" }
            else -> m.body
        }
        return account(m.senderId)?.let { "${it.displayName}: $text" } ?: text
    }

    fun composeBlock(conversationId: String): ComposeBlock? {
        val room = rooms[conversationId] ?: return null
        val other = otherAccount(room)
        // Blocking also takes me out of the direct room, so the block is checked before leaving.
        if (other != null && isBlocked(other.id)) return ComposeBlock.BlockedByMe
        if (room.memberships.any { it.userId == session?.meId && it.leftAt != null }) return ComposeBlock.ILeft
        if (room.kind == ConversationKind.Group || other == null) return null
        return when {
            other.kind == AccountKind.Official && (!other.acceptsUserMessages || closedInboxes[conversationId] == true) ->
                ComposeBlock.OfficialClosed
            room.memberships.any { it.leftAt != null } -> ComposeBlock.PeerLeft
            else -> null
        }
    }

    fun hide(message: ChatMessage) {
        merge(message.copy(hiddenForMe = true))
        viewModelScope.launch { hideMessages(listOf(message.id)) }
    }

    fun canRevoke(message: ChatMessage): Boolean =
        message.kind != MessageKind.Deleted && message.delivery == DeliveryState.Sent &&
            ChatRules.canRevoke(message.createdAt, isMine = message.senderId == session?.meId)

    fun revoke(message: ChatMessage) = act {
        client.deleteMessage(message.id)
        merge(message.copy(kind = MessageKind.Deleted, body = "", imageJpeg = null, imageUrl = null))
    }

    /** The photo's bytes: the local copy, or downloaded from its URL; null if neither. */
    suspend fun photo(messageId: String): ByteArray? {
        val m = message(messageId) ?: return null
        m.imageJpeg?.let { return it }
        val url = m.imageUrl ?: return null
        return runCatching { withContext(Dispatchers.IO) { URL(url).readBytes() } }.getOrNull()
    }

    /** Sends the report; false (with a notice) on failure. */
    suspend fun report(draft: ReportDraft, reason: String): Boolean {
        val conversationId = draft.messageId?.let { message(it)?.conversationId }
        return attempt { client.report(reason, draft.userId, draft.messageId, conversationId) }
            ?.let { notice = it; false } ?: true
    }

    /** Replaces the local copy with the same clientMsgId, keeping what only this device knows. */
    fun merge(message: ChatMessage) {
        val list = roomMessages[message.conversationId].orEmpty()
        val old = list.find { it.clientMsgId == message.clientMsgId || it.id == message.id }
        val merged = if (old == null) message else message.copy(
            imageJpeg = message.imageJpeg ?: old.imageJpeg,
            replyToId = message.replyToId ?: old.replyToId,
            hiddenForMe = message.hiddenForMe || old.hiddenForMe,
        )
        // Unsent messages carry Int.MAX_VALUE as seq, so they stay at the end.
        roomMessages[message.conversationId] = (list - setOfNotNull(old) + merged).sortedWith(MessageBySeq())
    }

    fun mapMessage(m: ApiMessage): ChatMessage {
        val clientMsgId = m.clientMsgId ?: m.id
        return ChatMessage(
            id = m.id,
            clientMsgId = clientMsgId,
            conversationId = m.conversationId,
            senderId = m.senderId,
            seq = m.seq,
            kind = when (m.type) {
                "image" -> MessageKind.Image
                "system" -> MessageKind.System
                "deleted" -> MessageKind.Deleted
                else -> MessageKind.Text
            },
            origin = when (m.origin) {
                "broadcast" -> MessageOrigin.Broadcast
                "system" -> MessageOrigin.System
                "reply" -> MessageOrigin.Reply
                else -> MessageOrigin.User
            },
            body = m.body.orEmpty(),
            imageJpeg = null,
            imageUrl = m.imageUrl,
            replyToId = replies().optString(clientMsgId).ifEmpty { null },
            createdAt = m.createdAt?.let { runCatching { Instant.parse(it) }.getOrNull() } ?: Instant.now(),
            delivery = DeliveryState.Sent,
            hiddenForMe = false,
        )
    }

    fun markFailed(clientMsgId: String) {
        roomMessages.values.flatten().find { it.clientMsgId == clientMsgId }?.let { merge(it.copy(delivery = DeliveryState.Failed)) }
    }

    /** The server refuses messages to an official account that takes none; the composer then says so. */
    fun noteInboxClosed(t: Throwable, conversationId: String) {
        if ((t as? ApiException)?.code == "inbox_closed") closedInboxes[conversationId] = true
    }

    /** The API has no reply field, so reply links are kept on this device by clientMsgId. */
    fun keepReply(clientMsgId: String, replyTo: String?) {
        if (replyTo == null) return
        prefs.edit().putString(mine("replies"), replies().put(clientMsgId, replyTo).toString()).apply()
    }

    private fun replies() = JSONObject(prefs.getString(mine("replies"), null) ?: "{}")

    suspend fun apply(event: ChatEvent) {
        when (event) {
            is ChatEvent.Message -> {
                val m = mapMessage(event.message)
                if (rooms[m.conversationId] == null) attempt { reloadRemote() }
                merge(m)
                rooms[m.conversationId]?.let { rooms[m.conversationId] = it.copy(updatedAt = m.createdAt) }
                if (m.senderId != session?.meId) unread[m.conversationId] = unreadCount(m.conversationId) + 1
                noteTypingOf(m.conversationId, m.senderId, false)
            }
            is ChatEvent.Typing -> noteTypingOf(event.conversationId, event.userId, event.active)
            is ChatEvent.Read -> noteRead(event.conversationId, event.userId, event.seq)
            is ChatEvent.ConversationChanged -> attempt {
                reloadRemote()
                if (roomMessages.containsKey(event.conversationId)) loadRoom(event.conversationId)
            }
            ChatEvent.FriendRequest -> attempt { reloadRemote() }
        }
    }

    /** A typing mark ends by itself after a few seconds without news. */
    private fun noteTypingOf(conversationId: String, userId: String, active: Boolean) {
        val key = "$conversationId/$userId"
        typingJobs.remove(key)?.cancel()
        val users = typing[conversationId].orEmpty()
        typing[conversationId] = if (active) users + userId else users - userId
        if (active) typingJobs[key] = viewModelScope.launch { delay(6_000); noteTypingOf(conversationId, userId, false) }
    }

    private fun noteRead(conversationId: String, userId: String, seq: Int) {
        val room = rooms[conversationId] ?: return
        rooms[conversationId] = room.copy(memberships = room.memberships.map {
            if (it.userId == userId && it.lastReadSeq < seq) it.copy(lastReadSeq = seq) else it
        })
    }

    private fun applySync(room: SyncRoom) {
        room.messages.forEach { merge(mapMessage(it)) }
        room.reads.forEach { noteRead(room.id, it.userId, it.lastReadSeq) }
    }

    // ---- push ----
    var notificationsEnabled by mutableStateOf(prefs.getBoolean("push_enabled", true))
        private set
    var previewEnabled by mutableStateOf(prefs.getBoolean("preview_enabled", true))
        private set

    fun setNotifications(enabled: Boolean) {
        notificationsEnabled = enabled
        prefs.edit().putBoolean("push_enabled", enabled).apply()
        act { sendDevice() }
    }

    fun setPreview(enabled: Boolean) {
        previewEnabled = enabled
        prefs.edit().putBoolean("preview_enabled", enabled).apply()
        act { sendDevice() }
    }

    private suspend fun sendDevice() =
        client.saveDevice(DevicePush.token(prefs), previewEnabled, notificationsEnabled)

    /** Opens the room (Root reacts to [roomRequest]) and fetches what the push announced. */
    fun openFromPush(conversationId: String, messageId: String?) {
        roomRequest = InviteFollow(conversationId = conversationId)
        if (session != null) viewModelScope.launch {
            runSyncPush()
            if (messageId != null && message(messageId) == null) loadRoom(conversationId)
        }
    }

    /** Fetches every room's news since the last sync; the cursor is the time the previous sync started. */
    suspend fun syncPush() {
        val started = Instant.now().toString()
        attempt {
            val news = client.sync(prefs.getString(mine("sync_after"), null).orEmpty())
            if (news.any { rooms[it.id] == null }) reloadRemote()
            news.forEach { applySync(it) }
            prefs.edit().putString(mine("sync_after"), started).apply()
        }
    }

    // ---- accounts ----
    /** A preference key of the signed-in user. */
    private fun mine(key: String) = "$key.${session?.meId}"

    /** Merges what the server says of a user into the known account, keeping what it doesn't say. */
    private fun remember(user: ApiUser, photo: ByteArray? = account(user.id)?.avatarJpeg) {
        accounts[user.id] = toAccount(user, photo)
    }

    private fun toAccount(user: ApiUser, photo: ByteArray?): Account {
        val known = accounts[user.id]
        return Account(
            id = user.id,
            kind = if (user.kind == "official") AccountKind.Official else AccountKind.Person,
            handle = user.handle.orEmpty(),
            displayName = user.displayName ?: user.handle.orEmpty(),
            bio = user.bio ?: known?.bio.orEmpty(),
            avatarJpeg = photo,
            status = when (user.status) {
                "suspended" -> AccountStatus.Suspended
                "deleted" -> AccountStatus.Deleted
                else -> AccountStatus.Active
            },
            handleChanged = prefs.getBoolean("handle_changed.${user.id}", false),
            verified = user.kind == "official",
            avatarUrl = user.avatarUrl,
            officialAccountId = user.officialAccountId ?: known?.officialAccountId,
            acceptsUserMessages = known?.acceptsUserMessages ?: true,
        )
    }
}
