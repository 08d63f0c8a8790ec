/*
 * Talks to the chat server over HTTPS and one WebSocket, and keeps the login session in memory and
 * in [TokenStore]. The top-level parse functions turn server JSON into model objects. Every HTTP
 * call goes through request(), which runs on the IO dispatcher and gets its bearer token from
 * accessToken(); near expiry that goes through performRefresh(), so concurrent callers share one
 * refresh. restore() or a login call must set the tokens before authorized calls or connect() can
 * work. The socket sends its auth frame first, and other frames go out only after auth_ok; a
 * generation counter makes callbacks from replaced sockets do nothing.
 */
package com.obbero.chat.data

import com.obbero.chat.model.ApiConversation
import com.obbero.chat.model.ApiException
import com.obbero.chat.model.ApiFriendRequest
import com.obbero.chat.model.ApiMember
import com.obbero.chat.model.ApiMessage
import com.obbero.chat.model.ApiRead
import com.obbero.chat.model.ApiUser
import com.obbero.chat.model.ChatEvent
import com.obbero.chat.model.FriendRequestPage
import com.obbero.chat.model.InviteOpen
import com.obbero.chat.model.SyncMember
import com.obbero.chat.model.SyncRoom
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject


/**
 * Builds a flat object of string values only; a repeated key keeps the last value, because put
 * replaces. Bodies with numbers, booleans or arrays use put chains instead.
 */
internal fun json(vararg pairs: Pair<String, String>): JSONObject =
    JSONObject().apply { pairs.forEach { (k, v) -> put(k, v) } }

// A missing array reads as empty; entries that are not objects are skipped.
internal fun JSONArray?.toList(): List<JSONObject> =
    if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }

/**
 * A missing key and an explicit JSON null both give null; a present value is read with optString,
 * so a number such as 5 comes back as "5".
 */
private fun JSONObject.nullable(key: String): String? =
    if (has(key) && !isNull(key)) optString(key) else null

/**
 * Only id is required: getString throws JSONException when it is missing. kind falls back to
 * "person" and status to "active".
 */
internal fun parseUser(obj: JSONObject): ApiUser = ApiUser(
    id = obj.getString("id"),
    kind = obj.optString("kind", "person"),
    handle = obj.nullable("handle"),
    displayName = obj.nullable("display_name"),
    avatarUrl = obj.nullable("avatar_url"),
    status = obj.optString("status", "active"),
    officialAccountId = obj.nullable("official_account_id"),
    bio = obj.nullable("bio")
)

/**
 * id and conversation_id are required, and seq reads 0 when absent. imageUrl takes only the url of
 * the first attachment; any later attachments are ignored.
 */
internal fun parseMessage(obj: JSONObject): ApiMessage = ApiMessage(
    id = obj.getString("id"),
    conversationId = obj.getString("conversation_id"),
    seq = obj.optInt("seq"),
    senderId = obj.optString("sender_id"),
    clientMsgId = obj.nullable("client_msg_id"),
    type = obj.optString("type", "text"),
    origin = obj.optString("origin", "user"),
    body = obj.nullable("body"),
    createdAt = obj.nullable("created_at"),
    imageUrl = obj.optJSONArray("attachments")?.optJSONObject(0)?.nullable("url")
)

/**
 * user_id is required; role falls back to "member" and kind to "person".
 */
private fun parseMember(obj: JSONObject): ApiMember = ApiMember(
    userId = obj.getString("user_id"),
    role = obj.optString("role", "member"),
    handle = obj.nullable("handle"),
    displayName = obj.nullable("display_name"),
    kind = obj.optString("kind", "person"),
    avatarUrl = obj.nullable("avatar_url"),
    // A missing flag means the member accepts messages.
    acceptsUserMessages = obj.optBoolean("accepts_user_messages", true),
    // Null while the member is still in the conversation.
    leftAt = obj.nullable("left_at")
)

/**
 * Missing flags read false, unread_count reads 0 and a missing members array becomes an empty
 * list; last_message is parsed only when it is an object.
 */
internal fun parseConversation(obj: JSONObject): ApiConversation = ApiConversation(
    id = obj.getString("id"),
    type = obj.optString("type", "direct"),
    title = obj.nullable("title"),
    imageUrl = obj.nullable("image_url"),
    muted = obj.optBoolean("muted"),
    pinned = obj.optBoolean("pinned"),
    unreadCount = obj.optInt("unread_count"),
    lastMessage = obj.optJSONObject("last_message")?.let { parseMessage(it) },
    members = obj.optJSONArray("members").toList().map { parseMember(it) }
)

/**
 * Unlike parseMember, role, kind and handle stay null when absent, so a sync entry can carry only
 * the fields that changed without defaults overwriting known values.
 */
internal fun parseSync(obj: JSONObject): SyncRoom = SyncRoom(
    id = obj.getString("id"),
    messages = obj.optJSONArray("messages").toList().map { parseMessage(it) },
    reads = obj.optJSONArray("reads").toList().map {
        // user_id is required; a missing last_read_seq reads as 0.
        ApiRead(it.getString("user_id"), it.optInt("last_read_seq"))
    },
    members = obj.optJSONArray("members").toList().map {
        // Same field names as parseMember, but without its defaults.
        SyncMember(
            userId = it.getString("user_id"),
            role = it.nullable("role"),
            handle = it.nullable("handle"),
            displayName = it.nullable("display_name"),
            kind = it.nullable("kind"),
            leftAt = it.nullable("left_at"),
            avatarUrl = it.nullable("avatar_url"),
            // A missing flag means the member accepts messages.
            acceptsUserMessages = it.optBoolean("accepts_user_messages", true)
        )
    }
)


/**
 * onMessage runs on OkHttp's WebSocket thread, so onEvent is called there, while reconnects and
 * recovery run in [scope] on the main thread.
 */
class ChatClient(
    private val tokensStore: TokenStore,
    private val http: OkHttpClient = OkHttpClient.Builder().pingInterval(20, TimeUnit.SECONDS).connectTimeout(20, TimeUnit.SECONDS).build(),
) {
    // Receives every recognised socket event; while null, events are dropped.
    var onEvent: ((ChatEvent) -> Unit)? = null
    // Called after clearSession when a refresh gets 401 or socket recovery fails, so the owner can
    // return to login.
    var onSessionLost: (() -> Unit)? = null
    // User-facing text of the most recent failure; set by restore, refreshNow and recoverSocket
    // and never reset on success.
    var lastFailure: String? = null
    // Kept equal to tokens.user by save, me, updateProfile and clearSession.
    var currentUser: ApiUser? = null

    // The live session; null when logged out. restore loads it, save replaces it and clearSession
    // drops it.
    private var tokens: StoredSession? = null
    // The refresh currently in flight, read and written only under [refreshGate].
    private var refreshing: CompletableDeferred<ApiUser>? = null
    private var socket: WebSocket? = null
    // Raised by every openSocket and disconnect; each listener captures its own value and acts
    // only while it is still current.
    private var socketGeneration = 0
    // True from auth_ok until the next disconnect, reopen or reconnect attempt; sendRaw checks it.
    private var socketReady = false
    // Reconnects scheduled since the last auth_ok. After five in a row without one, no more are
    // scheduled.
    private var reconnects = 0
    private val refreshGate = Mutex()
    // SupervisorJob keeps one failed reconnect or recovery from cancelling the others.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    internal val jsonMedia = "application/json; charset=utf-8".toMediaType()

    // Returns true when a saved session is usable. With expiresAt = now + 30 s, which is inside
    // the 60 s leeway, it refreshes first. A 401 from the refresh clears the session; other errors
    // return false but leave the tokens in place.
    suspend fun restore(): Boolean {
        tokens = tokensStore.load() ?: return false
        currentUser = tokens?.user
        if (!ChatAuth.needsRefresh(tokens!!.expiresAtMillis, System.currentTimeMillis())) return true
        return try {
            performRefresh(); true
        } catch (error: ApiException) {
            lastFailure = error.message
            if (error.status == 401) clearSession()
            false
        } catch (_: Exception) {
            lastFailure = "일시적인 오류입니다."
            false
        }
    }

    // Sent without Authorization and gives no session; the session comes from verifyRegistration.
    suspend fun register(email: String, password: String) {
        request("POST", ChatPath.register(), json("email" to email, "password" to password), authorize = false)
    }

    // Both this and login go through acceptSession, so their tokens are stored at once.
    suspend fun verifyRegistration(email: String, code: String): ApiUser =
        acceptSession("POST", ChatPath.registerVerify(), json("email" to email, "code" to code, "platform" to ChatApi.platform))

    suspend fun login(email: String, password: String): ApiUser =
        acceptSession("POST", ChatPath.login(), json("email" to email, "password" to password, "platform" to ChatApi.platform))

    suspend fun requestPasswordCode(email: String) {
        request("POST", ChatPath.passwordCode(), json("email" to email), authorize = false)
    }

    suspend fun resetPassword(email: String, code: String, password: String) {
        request("POST", ChatPath.passwordReset(), json("email" to email, "code" to code, "password" to password), authorize = false)
    }

    suspend fun changePassword(current: String, newPassword: String) {
        request("PATCH", ChatPath.mePassword(), json("current_password" to current, "password" to newPassword))
    }

    // clearSession runs even when the request throws, so local state is always dropped; the
    // exception still propagates.
    suspend fun logout() {
        try { request("POST", ChatPath.logout()) } finally { clearSession() }
    }

    // Unlike logout, the session is cleared only when the delete succeeds.
    suspend fun deleteAccount() {
        request("DELETE", ChatPath.me())
        clearSession()
    }

    // Also writes the fresh user into the stored session. Without tokens, nothing is saved and
    // tokens stays null.
    suspend fun me(): ApiUser = parseUser(request("GET", ChatPath.me())).also {
        currentUser = it
        tokens = tokens?.copy(user = it)?.also(tokensStore::save)
    }

    suspend fun inviteLink(): String = request("GET", ChatPath.myInvite()).getString("code")
    suspend fun rotateInvite(): String = request("POST", ChatPath.newInvite()).getString("code")
    // Missing or blank ids become null; result is passed on as-is, and is empty when absent.
    suspend fun openInvite(code: String): InviteOpen = request("POST", ChatPath.openInvite(code)).let {
        InviteOpen(it.optString("result"), it.optString("request_id").ifBlank { null }, it.optString("conversation_id").ifBlank { null }, it.optString("user_id").ifBlank { null })
    }

    // Null arguments are left out of the PATCH body, so only the given fields change.
    suspend fun updateProfile(handle: String?, displayName: String?, avatarUrl: String?): ApiUser {
        val body = JSONObject()
        handle?.let { body.put("handle", it) }
        displayName?.let { body.put("display_name", it) }
        avatarUrl?.let { body.put("avatar_url", it) }
        // The saved user is kept current, so a start without network still sees the finished profile.
        return parseUser(request("PATCH", ChatPath.me(), body)).also {
            currentUser = it
            tokens = tokens?.copy(user = it)?.also(tokensStore::save)
        }
    }

    // platform is always sent; a blank token and null flags are omitted.
    suspend fun saveDevice(fcmToken: String?, previewEnabled: Boolean?, pushEnabled: Boolean?) {
        val body = JSONObject().put("platform", ChatApi.platform)
        if (!fcmToken.isNullOrBlank()) body.put("fcm_token", fcmToken)
        previewEnabled?.let { body.put("preview_enabled", it) }
        pushEnabled?.let { body.put("push_enabled", it) }
        request("PUT", ChatPath.devices(), body)
    }

    // The flag is whether this user is blocked, and it is false when the server omits it.
    suspend fun user(id: String): Pair<ApiUser, Boolean> =
        request("GET", ChatPath.users(id)).let { parseUser(it) to it.optBoolean("blocked") }

    // Each entry needs an id and a user object, or the whole call throws JSONException.
    suspend fun friendRequests(): FriendRequestPage = request("GET", ChatPath.friendRequests()).let { json ->
        fun page(key: String) = json.optJSONArray(key).toList().map { item -> ApiFriendRequest(item.getString("id"), parseUser(item.getJSONObject("user"))) }
        FriendRequestPage(page("incoming"), page("outgoing"))
    }
    // Whichever of id and handle is non-null is sent; both may go together.
    suspend fun requestFriend(userId: String?, handle: String?): String =
        request("POST", ChatPath.friendRequests(), JSONObject().also { body -> userId?.let { body.put("user_id", it) }; handle?.let { body.put("handle", it) } }).getString("id")
    suspend fun acceptFriend(requestId: String): String =
        request("POST", ChatPath.friendAccept(requestId)).getString("conversation_id")
    suspend fun rejectFriend(requestId: String) { request("POST", ChatPath.friendReject(requestId)) }
    suspend fun removeFriend(userId: String) { request("DELETE", ChatPath.friend(userId)) }
    suspend fun block(userId: String) { request("POST", ChatPath.blocks(), json("user_id" to userId)) }
    suspend fun unblock(userId: String) { request("DELETE", ChatPath.unblock(userId)) }

    suspend fun conversations(): List<ApiConversation> =
        request("GET", ChatPath.conversations()).optJSONArray("conversations").toList().map { parseConversation(it) }
    // createDirect sends only user_id, while createGroup adds type "group" to the same endpoint.
    suspend fun createDirect(userId: String): String = request("POST", ChatPath.conversations(), json("user_id" to userId)).getString("id")
    suspend fun createGroup(title: String, memberIds: List<String>): String =
        request("POST", ChatPath.conversations(), JSONObject().put("type", "group").put("title", title).put("member_ids", JSONArray(memberIds))).getString("id")
    suspend fun invite(conversationId: String, userIds: List<String>) {
        request("POST", ChatPath.members(conversationId), JSONObject().put("user_ids", JSONArray(userIds)))
    }
    suspend fun removeMember(conversationId: String, userId: String) { request("DELETE", ChatPath.removeMember(conversationId, userId)) }
    suspend fun leave(conversationId: String) { request("POST", ChatPath.leave(conversationId)) }
    // Null fields are omitted; with all of them null, an empty object is sent.
    suspend fun updateConversation(id: String, title: String? = null, muted: Boolean? = null, pinned: Boolean? = null) {
        val body = JSONObject()
        title?.let { body.put("title", it) }
        muted?.let { body.put("muted", it) }
        pinned?.let { body.put("pinned", it) }
        request("PATCH", ChatPath.conversation(id), body)
    }

    suspend fun messages(id: String, after: Int?, before: Int?): List<ApiMessage> =
        request("GET", ChatPath.messages(id, after, before)).optJSONArray("messages").toList().map { parseMessage(it) }

    // The socket frame is sent only after the HTTP post succeeds, and sendRaw drops it while the
    // socket is not ready. The returned message is the server's HTTP response.
    suspend fun sendMessage(id: String, clientMsgId: String, body: String): ApiMessage {
        val message = parseMessage(request("POST", ChatPath.messages(id, null, null), json("client_msg_id" to clientMsgId, "body" to body)))
        sendRaw(JSONObject().put("type", ChatSocket.messageSend).put("conversation_id", id).put("client_msg_id", clientMsgId).put("body", body))
        return message
    }
    /** Posts the read position to the server, then reports it over the socket. */
    suspend fun read(id: String, seq: Int) {
        // A failed POST throws before the socket frame, so the frame never reports a position the
        // server rejected.
        request("POST", ChatPath.read(id), JSONObject().put("seq", seq))
        sendRaw(JSONObject().put("type", ChatSocket.read).put("conversation_id", id).put("seq", seq))
    }

    // upload() runs while the body is built, so the JPEG is stored before the message is posted;
    // an upload failure throws, and no message is created.
    suspend fun sendImages(conversationId: String, clientMsgId: String, jpeg: ByteArray, width: Int, height: Int): ApiMessage =
        parseMessage(request("POST", ChatPath.images(conversationId), JSONObject()
            .put("client_msg_id", clientMsgId)
            .put("attachments", JSONArray().put(JSONObject()
                .put("object_key", upload(jpeg))
                .put("width", width).put("height", height).put("byte_size", jpeg.size)))))
    suspend fun hide(messageId: String) { request("POST", ChatPath.hide(messageId)) }
    suspend fun deleteMessage(messageId: String) { request("POST", ChatPath.deleteMessage(messageId)) }
    suspend fun report(reason: String, userId: String?, messageId: String?, conversationId: String?): String =
        request("POST", ChatPath.reports(), JSONObject().put("reason", reason).also { body ->
            userId?.let { body.put("user_id", it) }; messageId?.let { body.put("message_id", it) }; conversationId?.let { body.put("conversation_id", it) }
        }).getString("id")

    suspend fun sync(after: String): List<SyncRoom> =
        request("GET", ChatPath.sync(after)).optJSONArray("conversations").toList().map { parseSync(it) }
    suspend fun follow(officialAccountId: String): String =
        request("POST", ChatPath.follow(officialAccountId)).getString("conversation_id")
    suspend fun updateOfficialLink(id: String, broadcastOptOut: Boolean?, blocked: Boolean?) {
        val body = JSONObject()
        broadcastOptOut?.let { body.put("broadcast_opt_out", it) }
        blocked?.let { body.put("blocked", it) }
        request("PATCH", ChatPath.officialLink(id), body)
    }

    // Refreshes only when tokens exist and are near expiry. Any refresh failure ends quietly
    // without opening a socket, and without tokens openSocket returns at once.
    suspend fun connect() {
        try { if (tokens?.let { ChatAuth.needsRefresh(it.expiresAtMillis, System.currentTimeMillis()) } == true) performRefresh() } catch (_: Exception) { return }
        openSocket()
    }

    // Raising the generation first makes the closing socket's own callbacks stale, so this close
    // never schedules a reconnect. 1001 is the WebSocket "going away" close code.
    fun disconnect() {
        socketGeneration++; socketReady = false; socket?.close(1001, null); socket = null
    }

    fun sendTyping(conversationId: String, start: Boolean) {
        sendRaw(JSONObject().put("type", if (start) ChatSocket.typingStart else ChatSocket.typingStop).put("conversation_id", conversationId))
    }

    // Also closes the socket, so no authorized frames outlive the session.
    fun clearSession() { tokens = null; currentUser = null; tokensStore.clear(); disconnect() }

    fun newId(): String = UUID.randomUUID().toString()

    suspend fun uploadAvatar(jpeg: ByteArray): String = upload(jpeg, "avatar")

    /** Requests an upload slot, then PUTs the JPEG to the returned URL and returns its object key. */
    private suspend fun upload(jpeg: ByteArray, kind: String? = null): String {
        // kind is sent only for avatars; images go without it.
        val created = request("POST", ChatPath.uploads(), JSONObject().put("byte_size", jpeg.size).also { body -> kind?.let { body.put("kind", it) } })
        val key = created.optString("object_key").takeIf { it.isNotBlank() }
        val url = created.optString("upload_url").takeIf { it.isNotBlank() }
        // A slot without both a key and a URL is reported like a server error.
        if (key == null || url == null) throw ApiException(500, "invalid_response", "일시적인 오류입니다.")

        val upload = Request.Builder().url(url).put(jpeg.toRequestBody("image/jpeg".toMediaType()))
        // Headers from the server are copied onto the PUT; Content-Type is added only when they
        // did not set it.
        created.optJSONObject("headers")?.let { headers ->
            headers.keys().forEach { upload.header(it, headers.optString(it)) }
        }
        if (upload.build().header("Content-Type") == null) upload.header("Content-Type", "image/jpeg")
        // The response body is never read, only its status; use closes the response.
        withContext(Dispatchers.IO) { http.newCall(upload.build()).execute() }.use { uploaded ->
            if (!uploaded.isSuccessful) {
                throw ApiException(uploaded.code, "upload_failed", "사진을 보내지 못했습니다.")
            }
        }
        return key
    }

    // Without tokens nothing opens. The old socket is closed and the generation raised before the
    // new one exists, so late events from the old socket are ignored.
    private fun openSocket() {
        val accessToken = tokens?.accessToken ?: return
        socket?.close(1001, null)
        val generation = ++socketGeneration
        socketReady = false
        // Events from a socket that has since been replaced are ignored.
        val listener = object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                if (generation == socketGeneration) handle(text)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                // Only the current socket's close or failure leads to a reconnect.
                if (generation == socketGeneration) scheduleReconnect(generation)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (generation == socketGeneration) scheduleReconnect(generation)
            }
        }
        socket = http.newWebSocket(Request.Builder().url(ChatApi.socket()).build(), listener)
        // The auth frame is sent right after the socket is created; sendRaw lets only this type
        // through while socketReady is false.
        sendRaw(JSONObject().put("type", ChatSocket.auth).put("access_token", accessToken).put("platform", ChatApi.platform))
    }

    // Text that is not JSON, and unknown types, are ignored. An "error" frame acts only for code
    // "unauthorized".
    internal fun handle(text: String) {
        val json = runCatching { JSONObject(text) }.getOrNull() ?: return
        when (json.optString("type")) {
            // Resetting reconnects here lets a working connection start the retry budget anew.
            ChatSocket.authOk -> { socketReady = true; reconnects = 0 }
            "error" -> if (json.optString("code") == "unauthorized") scope.launch { recoverSocket() }
            ChatSocket.messageCreated -> json.optJSONObject("message")?.let { onEvent?.invoke(ChatEvent.Message(parseMessage(it))) }
            ChatSocket.readUpdated -> {
                val conversation = json.optString("conversation_id")
                val user = json.optString("user_id")
                // Frames with a blank conversation or user id are dropped; a missing seq reads as
                // 0.
                if (conversation.isNotBlank() && user.isNotBlank()) onEvent?.invoke(ChatEvent.Read(conversation, user, json.optInt("seq")))
            }
            ChatSocket.typing -> {
                val conversation = json.optString("conversation_id")
                val user = json.optString("user_id")
                // A missing active flag reads as false, meaning stopped.
                if (conversation.isNotBlank() && user.isNotBlank()) onEvent?.invoke(ChatEvent.Typing(conversation, user, json.optBoolean("active")))
            }
            ChatSocket.friendRequested -> onEvent?.invoke(ChatEvent.FriendRequest)
            ChatSocket.conversationChanged -> json.optString("conversation_id").takeIf(String::isNotBlank)?.let { onEvent?.invoke(ChatEvent.ConversationChanged(it)) }
        }
    }

    // Example: after the sixth close in a row without auth_ok, ++reconnects is 6 and nothing is
    // launched. The generation is checked again inside the coroutine, so a disconnect or a newer
    // socket in the meantime cancels this attempt.
    internal fun scheduleReconnect(generation: Int) {
        socketReady = false
        if (++reconnects <= 5) scope.launch {
            if (generation == socketGeneration) connect()
        }
    }

    // Unlike connect, the performRefresh here throws, so any failure ends the session and calls
    // onSessionLost.
    private suspend fun recoverSocket() {
        try { performRefresh(); connect() } catch (error: Exception) {
            lastFailure = (error as? ApiException)?.message ?: "로그인이 필요합니다."
            clearSession(); onSessionLost?.invoke()
        }
    }

    // Frames are dropped without notice when there is no socket or auth has not finished, except
    // the auth frame itself.
    private fun sendRaw(body: JSONObject) {
        val socket = socket ?: return
        if (socketReady || body.optString("type") == ChatSocket.auth) socket.send(body.toString())
    }

    // Returns the stored token while it is outside the leeway; otherwise it waits for a refresh,
    // and a failed refresh throws that failure to the caller.
    internal suspend fun accessToken(): String {
        tokens?.takeIf { !ChatAuth.needsRefresh(it.expiresAtMillis, System.currentTimeMillis()) }?.let { return it.accessToken }
        performRefresh()
        return tokens?.accessToken ?: throw ApiException(401, "unauthorized", "로그인이 필요합니다.")
    }

    /** Concurrent callers share one refresh. */
    internal suspend fun performRefresh(): ApiUser {
        // Fast path: join a refresh that is already running.
        refreshGate.withLock { refreshing }?.let { return it.await() }
        val deferred = CompletableDeferred<ApiUser>()
        // Checked again under the lock, because another caller may have installed its deferred in
        // between; only the caller whose deferred is installed runs refreshNow.
        val shared = refreshGate.withLock { refreshing ?: deferred.also { refreshing = it } }
        if (shared !== deferred) return shared.await()
        // Waiters get the same user or the same exception. refreshing is cleared on both paths, so
        // the next call starts a new refresh.
        return try { refreshNow().also(deferred::complete) } catch (error: Throwable) {
            deferred.completeExceptionally(error)
            refreshGate.withLock { refreshing = null }
            throw error
        }.also { refreshGate.withLock { refreshing = null } }
    }

    // Only a 401 from the refresh endpoint ends the session; other errors are rethrown and keep
    // the tokens for a later try.
    private suspend fun refreshNow(): ApiUser {
        val refresh = tokens?.refreshToken ?: throw ApiException(401, "unauthorized", "로그인이 필요합니다.")
        return try {
            save(request("POST", ChatPath.refresh(), json("refresh_token" to refresh), authorize = false))
        } catch (error: ApiException) {
            if (error.status == 401) {
                lastFailure = error.message
                clearSession(); onSessionLost?.invoke()
            }
            throw error
        }
    }

    // expires_in is in seconds and falls back to 900. Example: 900 gives now + 900000 ms.
    // access_token, refresh_token and user are required.
    private fun save(json: JSONObject): ApiUser {
        val user = parseUser(json.getJSONObject("user"))
        val expiresAt = System.currentTimeMillis() + json.optLong("expires_in", ChatAuth.accessLifetime.toLong()) * 1000
        val session = StoredSession(json.getString("access_token"), json.getString("refresh_token"), expiresAt, user)
        tokens = session
        currentUser = user
        tokensStore.save(session)
        return user
    }

    private suspend fun acceptSession(method: String, path: String, body: JSONObject): ApiUser =
        save(request(method, path, body, authorize = false))

    // GET sends no body; other methods send the given body, or "{}". authorize = false skips
    // accessToken(), which login and the refresh call need, since refreshing cannot itself wait on
    // a refresh. A blank success body gives an empty object, and a non-JSON success body throws
    // JSONException.
    private suspend fun request(method: String, path: String, body: JSONObject? = null, authorize: Boolean = true): JSONObject =
        withContext(Dispatchers.IO) {
            val payload = if (method == "GET") null else (body ?: JSONObject()).toString().toRequestBody(jsonMedia)
            val builder = Request.Builder().url(ChatApi.server() + path).method(method, payload)
            if (authorize) builder.header("Authorization", ChatAuth.header(accessToken()))
            http.newCall(builder.build()).execute().use { response ->
                val text = response.body?.string().orEmpty()
                if (!response.isSuccessful) throw parseError(response.code, text)
                if (text.isBlank()) JSONObject() else JSONObject(text)
            }
        }

    // The server's message is used only when the body is JSON with a non-empty message, and its
    // code then falls back to "invalid_response". Anything else gets the generic fallback message
    // and keeps the HTTP status.
    internal fun parseError(status: Int, text: String): ApiException {
        val json = runCatching { JSONObject(text) }.getOrNull()
        val message = json?.optString("message") ?: ""
        if (message.isNotEmpty()) {
            val code = (json?.optString("code") ?: "").ifEmpty { "invalid_response" }
            return ApiException(status, code, message)
        }
        return ApiException(status, "invalid_response", "일시적인 오류입니다.")
    }
}
