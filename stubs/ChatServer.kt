// Stands in for the chat server (a stand-in; not the real server): an in-memory HTTP + WebSocket
// server on MockWebServer that answers ChatClient from state it keeps, for tests and the start.
package com.obbero.chat.stubs

import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.logging.Level
import java.util.logging.Logger
import javax.net.ServerSocketFactory
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

private val defaultCodes = mapOf(400 to "bad_request", 401 to "unauthorized", 403 to "forbidden", 404 to "not_found", 409 to "conflict")

// JSONObject.put drops a key whose value is null; the wire format wants an explicit null.
private fun obj(vararg pairs: Pair<String, Any?>) = JSONObject().apply { pairs.forEach { (k, v) -> put(k, v ?: JSONObject.NULL) } }

// optString turns a JSON null into "null"; missing and null both give null here.
private fun JSONObject.str(key: String): String? = if (isNull(key)) null else optString(key)

private fun JSONArray?.strings(): List<String> = if (this == null) emptyList() else (0 until length()).map { optString(it) }

private fun now(): Instant = Instant.now().truncatedTo(ChronoUnit.MILLIS)

private fun newId() = UUID.randomUUID().toString()

class ChatServer(officials: String = File("stubs/officials.json").readText()) : Closeable {
    /** expires_in given to new sessions. */
    var accessLifetimeSeconds: Long = 900

    // MockWebServer serves requests and sockets on several threads; all state below is guarded by this.
    private val lock = Any()
    private val server = MockWebServer()
    // Kept so the quieter level is not lost when the logger is collected.
    private val serverLog = Logger.getLogger(MockWebServer::class.java.name).apply { level = Level.WARNING }
    private val random = SecureRandom()
    private var origin = ""
    private val officials = LinkedHashMap<String, Official>()
    private val users = LinkedHashMap<String, User>()
    private val pending = HashMap<String, String>() // email -> password of a sign-up awaiting its code
    private val codes = HashMap<String, String>() // email -> the last code sent
    private val sessions = HashMap<String, Session>() // by access token, and by refresh token until it is used
    private val invites = HashMap<String, String>() // code -> owner id
    private val devices = HashMap<String, JSONObject>()
    private val requests = mutableListOf<FriendRequest>()
    private val friends = HashSet<Set<String>>()
    private val blocks = HashSet<Pair<String, String>>() // blocker to blocked
    private val rooms = LinkedHashMap<String, Room>()
    private val hidden = HashSet<Pair<String, String>>() // user id to message id
    private val uploads = HashMap<String, ByteArray?>() // null until the PUT arrives
    private val links = LinkedHashMap<Pair<String, String>, Link>() // follower to official account
    private val reports = mutableListOf<JSONObject>()
    private val conns = LinkedHashSet<Conn>()
    // Every connection accepted, so that dropConnections can cut them.
    private val accepted = ConcurrentLinkedQueue<Socket>()

    init {
        val list = JSONObject(officials).getJSONArray("officials")
        for (i in 0 until list.length()) {
            val o = list.getJSONObject(i).let {
                Official(it.getString("id"), it.getString("handle"), it.getString("display_name"), it.optString("bio"),
                    it.optBoolean("accepts_user_messages", true), it.optString("welcome"))
            }
            this.officials[o.id] = o
            users["u-${o.id}"] = User("u-${o.id}", null, null, o)
        }
        server.serverSocketFactory = object : ServerSocketFactory() {
            override fun createServerSocket(): ServerSocket = object : ServerSocket() {
                override fun accept(): Socket = super.accept().also { accepted += it }
            }
            override fun createServerSocket(port: Int) = throw UnsupportedOperationException()
            override fun createServerSocket(port: Int, backlog: Int) = throw UnsupportedOperationException()
            override fun createServerSocket(port: Int, backlog: Int, address: InetAddress) = throw UnsupportedOperationException()
        }
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                if (request.requestUrl?.encodedPath == "/v1/ws") return MockResponse().withWebSocketUpgrade(Conn())
                return try {
                    when (val out = synchronized(lock) { route(request) }) {
                        is MockResponse -> out
                        else -> json(200, out as JSONObject)
                    }
                } catch (e: Fail) {
                    json(e.status, obj("code" to e.code, "message" to e.message))
                } catch (e: JSONException) {
                    json(400, obj("code" to "bad_request", "message" to "요청을 읽을 수 없습니다."))
                }
            }
        }
    }

    /** Listens on 127.0.0.1 (a free port unless [port] is given) and returns the origin. */
    fun start(port: Int = 0): String {
        server.start(InetAddress.getByName("127.0.0.1"), port)
        origin = "http://127.0.0.1:${server.port}"
        return origin
    }

    override fun close() {
        // MockWebServer.shutdown waits for open sockets, so they are closed first.
        synchronized(lock) { conns.toList().also { conns.clear() } }.forEach { it.ws?.close(1001, null) }
        server.shutdown()
    }

    /** The last 6-digit code sent to [email] (sign-up or password reset). */
    fun codeFor(email: String): String? = synchronized(lock) { codes[email.trim().lowercase()] }

    /** [userId] posts a text message into the conversation, as the app would; returns its id. */
    fun sendAs(userId: String, conversationId: String, body: String): String = synchronized(lock) {
        post(users[userId] ?: error("no user $userId"), room(conversationId), newId(), body).id
    }

    /** The official account posts [body] to each follower's room, except those who opted out or blocked it. */
    fun broadcast(officialAccountId: String, body: String): Unit = synchronized(lock) {
        val official = users.getValue("u-$officialAccountId")
        links.filter { (key, link) -> key.second == officialAccountId && !link.optOut && !link.blocked && (key.first to official.id) !in blocks }
            .forEach { (key, _) ->
                direct(key.first, official.id)?.takeIf { it.members[key.first]?.leftAt == null }
                    ?.let { post(official, it, null, body, origin = "broadcast") }
            }
    }

    /** Every access and refresh token of the user dies; its sockets are told so. */
    fun revokeSessions(userId: String): Unit = synchronized(lock) {
        sessions.values.filter { it.userId == userId }.forEach { it.alive = false }
        conns.filter { it.userId == userId }.forEach { it.userId = null; it.ws?.send(unauthorized().toString()) }
    }

    /** Cuts every open connection, sockets included, as a lost network would. */
    fun dropConnections() = accepted.toList().forEach { it.close() }

    /** How many of the user's sockets are signed in. */
    fun sockets(userId: String): Int = synchronized(lock) { conns.count { it.userId == userId } }

    /** The last PUT /v1/me/devices body of the user. */
    fun device(userId: String): JSONObject? = synchronized(lock) { devices[userId] }

    fun userId(email: String): String? = synchronized(lock) { byEmail(email.trim().lowercase())?.id }

    /** The follower's link to the official account ("broadcast_opt_out", "blocked"); null before any. */
    fun link(userId: String, officialAccountId: String): JSONObject? = synchronized(lock) {
        links[userId to officialAccountId]?.let { obj("broadcast_opt_out" to it.optOut, "blocked" to it.blocked) }
    }

    private fun json(status: Int, body: JSONObject) = MockResponse().setResponseCode(status)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())

    private fun unauthorized() = obj("type" to "error", "code" to "unauthorized")

    private fun route(req: RecordedRequest): Any {
        val url = req.requestUrl!!
        val path = url.pathSegments
        var args = emptyList<String>()
        // Matches the method and the path, "*" standing for one id; the ids land in args.
        fun on(method: String, pattern: String): Boolean {
            val parts = pattern.split("/")
            if (method != req.method || parts.size != path.size || parts.indices.any { parts[it] != "*" && parts[it] != path[it] }) return false
            args = path.filterIndexed { i, _ -> parts[i] == "*" }
            return true
        }
        val session by lazy { session(req) }
        val me by lazy { users.getValue(session.userId) }
        // A body that is not a JSON object throws JSONException, answered with 400.
        val b by lazy { JSONObject(req.body.readUtf8().ifBlank { "{}" }) }
        val ok = JSONObject()
        return when {
            on("POST", "v1/auth/register") -> {
                val email = b.str("email").orEmpty().trim().lowercase()
                val password = b.str("password").orEmpty()
                if (email.isEmpty() || password.isEmpty()) fail(400, "이메일과 비밀번호를 확인해 주세요.")
                if (byEmail(email) != null) fail(409, "이미 가입된 이메일입니다.", "email_taken")
                pending[email] = password
                sendCode(email); ok
            }
            on("POST", "v1/auth/register/verify") -> {
                val email = b.str("email").orEmpty().trim().lowercase()
                val password = pending[email]
                if (password == null || codes[email] != b.str("code")) fail(400, "코드가 맞지 않습니다.", "invalid_code")
                if (byEmail(email) != null) fail(409, "이미 가입된 이메일입니다.", "email_taken")
                pending.remove(email); codes.remove(email)
                newSession(User(newId(), email, password).also { users[it.id] = it })
            }
            on("POST", "v1/auth/login") -> {
                val user = byEmail(b.str("email").orEmpty().trim().lowercase())
                if (user == null || user.password != b.str("password")) fail(401, "이메일 또는 비밀번호가 맞지 않습니다.", "invalid_credentials")
                newSession(user)
            }
            on("POST", "v1/auth/refresh") -> {
                val token = b.str("refresh_token").orEmpty()
                val old = sessions[token]?.takeIf { it.alive && it.refresh == token } ?: fail(401, "로그인이 필요합니다.")
                // Single use: the old refresh token stops working; its access token runs out on its own.
                sessions.remove(token)
                newSession(users.getValue(old.userId))
            }
            on("POST", "v1/auth/logout") -> { session.alive = false; ok }
            on("POST", "v1/auth/password/code") -> {
                val email = b.str("email").orEmpty().trim().lowercase()
                if (byEmail(email) == null) fail(404, "가입되지 않은 이메일입니다.")
                sendCode(email); ok
            }
            on("POST", "v1/auth/password/reset") -> {
                val email = b.str("email").orEmpty().trim().lowercase()
                val user = byEmail(email)
                if (user == null || codes[email] != b.str("code")) fail(400, "코드가 맞지 않습니다.", "invalid_code")
                user.password = b.str("password"); codes.remove(email); ok
            }
            on("PATCH", "v1/me/password") -> {
                if (me.password != b.str("current_password")) fail(400, "현재 비밀번호가 맞지 않습니다.", "wrong_password")
                me.password = b.str("password"); ok
            }
            on("GET", "v1/me") -> userJson(me)
            on("PATCH", "v1/me") -> { updateMe(me, b); userJson(me) }
            on("DELETE", "v1/me") -> { deleteUser(me); ok }
            on("GET", "v1/me/invite") -> obj("code" to (me.invite ?: newInvite(me)))
            on("POST", "v1/me/invite") -> obj("code" to newInvite(me))
            on("POST", "v1/invites/*") -> openInvite(me, args[0])
            on("PUT", "v1/me/devices") -> {
                val device = devices.getOrPut(me.id) { JSONObject() }
                b.keys().forEach { device.put(it, b.get(it)) }; ok
            }
            on("GET", "v1/users") -> {
                val user = byHandle(url.queryParameter("handle").orEmpty()) ?: fail(404, "해당하는 아이디가 없습니다.")
                userJson(user).put("blocked", (me.id to user.id) in blocks)
            }
            on("GET", "v1/friend-requests") -> obj(
                "incoming" to JSONArray(requests.filter { it.to == me.id }.map { obj("id" to it.id, "user" to userJson(users.getValue(it.from))) }),
                "outgoing" to JSONArray(requests.filter { it.from == me.id }.map { obj("id" to it.id, "user" to userJson(users.getValue(it.to))) }),
            )
            on("POST", "v1/friend-requests") -> obj("id" to requestFriend(me, b))
            on("POST", "v1/friend-requests/*/accept") -> {
                val request = requests.find { it.id == args[0] && it.to == me.id } ?: fail(404, "요청을 찾을 수 없습니다.")
                obj("conversation_id" to accept(request).id)
            }
            on("POST", "v1/friend-requests/*/reject") -> {
                if (!requests.removeIf { it.id == args[0] && it.to == me.id }) fail(404, "요청을 찾을 수 없습니다.")
                ok
            }
            on("DELETE", "v1/friends/*") -> {
                if (!unfriend(me.id, args[0])) fail(404, "친구가 아닙니다.")
                ok
            }
            on("POST", "v1/blocks") -> {
                val user = users[b.str("user_id")]?.takeIf { !it.deleted } ?: fail(404, "해당하는 아이디가 없습니다.")
                blocks += me.id to user.id
                unfriend(me.id, user.id)
                requests.removeIf { setOf(it.from, it.to) == setOf(me.id, user.id) }; ok
            }
            on("DELETE", "v1/blocks/*") -> { blocks -= me.id to args[0]; ok }
            on("GET", "v1/conversations") ->
                obj("conversations" to JSONArray(rooms.values.filter { me.id in it.members }.map { roomJson(it, me) }))
            on("POST", "v1/conversations") -> obj("id" to (if (b.str("type") == "group") createGroup(me, b) else openDirect(me, b.str("user_id"))).id)
            on("POST", "v1/conversations/*/members") -> { invite(me, room(args[0]), b.optJSONArray("user_ids").strings()); ok }
            on("DELETE", "v1/conversations/*/members/*") -> {
                val room = room(args[0])
                owner(room, me)
                (room.members[args[1]] ?: fail(404, "대화 상대를 찾을 수 없습니다.")).leftAt = now()
                changed(room); ok
            }
            on("POST", "v1/conversations/*/leave") -> {
                val room = room(args[0])
                member(room, me, active = true).leftAt = now()
                changed(room); ok
            }
            on("PATCH", "v1/conversations/*") -> { updateRoom(me, room(args[0]), b); ok }
            on("GET", "v1/conversations/*/messages") -> {
                val room = room(args[0])
                member(room, me)
                val after = url.queryParameter("after_seq")?.toIntOrNull()
                val before = url.queryParameter("before_seq")?.toIntOrNull()
                val list = room.messages.filter {
                    (me.id to it.id) !in hidden && (after == null || it.seq > after) && (before == null || it.seq < before)
                }
                // Without a lower bound only the latest page is sent.
                obj("messages" to JSONArray((if (after == null) list.takeLast(50) else list).map(::messageJson)))
            }
            on("POST", "v1/conversations/*/messages") -> messageJson(post(me, room(args[0]), b.str("client_msg_id"), b.str("body")))
            on("POST", "v1/uploads") -> {
                val key = newId()
                uploads[key] = null
                obj("object_key" to key, "upload_url" to uploadUrl(key), "headers" to obj("Content-Type" to "image/jpeg"))
            }
            on("PUT", "v1/uploads/*") -> {
                if (args[0] !in uploads) fail(404, "찾을 수 없습니다.")
                uploads[args[0]] = req.body.readByteArray(); ok
            }
            on("GET", "v1/uploads/*") -> {
                val bytes = uploads[args[0]] ?: fail(404, "찾을 수 없습니다.")
                MockResponse().setHeader("Content-Type", "image/jpeg").setBody(Buffer().write(bytes))
            }
            on("POST", "v1/conversations/*/images") -> {
                val attachments = b.optJSONArray("attachments").let { list -> (0 until (list?.length() ?: 0)).map { list!!.getJSONObject(it) } }
                    .map {
                        val key = it.optString("object_key")
                        if (uploads[key] == null) fail(400, "사진을 찾을 수 없습니다.")
                        obj("url" to uploadUrl(key), "width" to it.optInt("width"), "height" to it.optInt("height"))
                    }
                if (attachments.isEmpty()) fail(400, "사진을 찾을 수 없습니다.")
                messageJson(post(me, room(args[0]), b.str("client_msg_id"), null, attachments))
            }
            on("POST", "v1/conversations/*/read") -> { read(me, room(args[0]), b.optInt("seq")); ok }
            on("POST", "v1/messages/*/hide") -> {
                val message = message(args[0])
                member(message.room, me)
                hidden += me.id to message.id; ok
            }
            on("POST", "v1/messages/*/delete") -> {
                val message = message(args[0])
                if (message.senderId != me.id) fail(403, "내가 보낸 메시지만 취소할 수 있습니다.")
                if (Duration.between(message.at, now()) > Duration.ofMinutes(10)) fail(403, "보낸 지 10분이 지나 취소할 수 없습니다.", "revoke_expired")
                message.type = "deleted"; message.body = null; message.attachments = emptyList()
                changed(message.room)
                messageJson(message)
            }
            on("POST", "v1/reports") -> {
                if (b.str("reason").isNullOrBlank()) fail(400, "신고 사유를 입력해 주세요.")
                val id = newId()
                reports += b.put("id", id).put("reporter_id", me.id)
                obj("id" to id)
            }
            on("GET", "v1/sync") -> {
                val after = runCatching { Instant.parse(url.queryParameter("after")) }.getOrNull()
                obj("conversations" to JSONArray(rooms.values.filter { me.id in it.members }.mapNotNull { room ->
                    val messages = room.messages.filter { (after == null || it.at > after) && (me.id to it.id) !in hidden }
                    if (after != null && messages.isEmpty()) null else obj(
                        "id" to room.id,
                        "messages" to JSONArray(messages.map(::messageJson)),
                        "reads" to JSONArray(room.members.values.map { obj("user_id" to it.userId, "last_read_seq" to it.lastRead) }),
                        "members" to JSONArray(room.members.values.map(::memberJson)),
                    )
                }))
            }
            on("POST", "v1/official-accounts/*/follow") -> obj("conversation_id" to follow(me, official(args[0])).id)
            on("PATCH", "v1/official-accounts/*/link") -> {
                val link = links.getOrPut(me.id to official(args[0]).id) { Link() }
                if (b.has("broadcast_opt_out")) link.optOut = b.getBoolean("broadcast_opt_out")
                if (b.has("blocked")) link.blocked = b.getBoolean("blocked")
                ok
            }
            else -> fail(404, "찾을 수 없습니다.")
        }
    }

    private fun session(req: RecordedRequest): Session =
        live(req.getHeader("Authorization")?.removePrefix("Bearer ").orEmpty()) ?: fail(401, "로그인이 필요합니다.")

    /** The session of a valid access token: not revoked and not expired. */
    private fun live(access: String) = sessions[access]?.takeIf { it.alive && it.access == access && now() < it.expires }

    private fun newSession(user: User): JSONObject {
        val session = Session(user.id, token(32), token(32), now().plusSeconds(accessLifetimeSeconds))
        sessions[session.access] = session
        sessions[session.refresh] = session
        return obj("access_token" to session.access, "refresh_token" to session.refresh, "expires_in" to accessLifetimeSeconds, "user" to userJson(user))
    }

    private fun token(bytes: Int): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also(random::nextBytes))

    private fun sendCode(email: String) {
        val code = "%06d".format(random.nextInt(1_000_000))
        codes[email] = code
        println("[chat-server] code for $email: $code")
    }

    private fun byEmail(email: String) = users.values.find { !it.deleted && it.email == email }

    private fun byHandle(raw: String): User? {
        val handle = raw.trim().lowercase().removePrefix("@")
        return users.values.find { !it.deleted && it.handle == handle }
    }

    private fun userJson(user: User) = obj(
        "id" to user.id, "kind" to kind(user), "handle" to user.handle, "display_name" to user.name,
        "avatar_url" to user.avatar, "status" to "active",
    ).apply { user.official?.let { put("official_account_id", it.id).put("bio", it.bio) } }

    private fun kind(user: User) = if (user.official != null) "official" else "person"

    private fun updateMe(me: User, b: JSONObject) {
        // The handle is checked first, so a refused change leaves every field as it was.
        b.str("handle")?.trim()?.lowercase()?.takeIf { it != me.handle }?.let { handle ->
            if (!handle.matches(Regex("[a-z0-9_]{3,20}"))) fail(400, "아이디 형식을 확인해 주세요.", "invalid_handle")
            if (byHandle(handle) != null) fail(409, "이미 사용 중인 아이디입니다.", "handle_taken")
            if (me.handle != null) {
                if (me.handleChanged) fail(403, "아이디는 한 번만 바꿀 수 있습니다.", "handle_locked")
                me.handleChanged = true
            }
            me.handle = handle
        }
        b.str("display_name")?.let { me.name = it.trim() }
        b.str("avatar_url")?.let { me.avatar = if (uploads[it] != null) uploadUrl(it) else it.ifBlank { null } }
    }

    private fun deleteUser(me: User) {
        me.deleted = true
        me.email = null
        me.invite?.let(invites::remove)
        sessions.values.filter { it.userId == me.id }.forEach { it.alive = false }
        conns.filter { it.userId == me.id }.forEach { it.userId = null }
        requests.removeIf { it.from == me.id || it.to == me.id }
        friends.removeIf { me.id in it }
        rooms.values.filter { it.members[me.id]?.let { m -> m.leftAt == null } == true }
            .forEach { it.members.getValue(me.id).leftAt = now(); changed(it) }
    }

    private fun newInvite(me: User): String {
        me.invite?.let(invites::remove)
        // 18 random bytes give 24 characters of [A-Za-z0-9_-].
        return token(18).also { me.invite = it; invites[it] = me.id }
    }

    private fun openInvite(me: User, code: String): JSONObject {
        val owner = invites[code]?.let(users::get)?.takeIf { !it.deleted } ?: fail(404, "초대 링크가 만료되었습니다.", "invite_expired")
        if (owner == me) fail(400, "내 초대 링크입니다.", "own_invite")
        if (setOf(owner.id, me.id) in friends) {
            return obj("result" to "conversation", "conversation_id" to (direct(owner.id, me.id) ?: newDirect(owner.id, me.id)).id)
        }
        if ((owner.id to me.id) in blocks || (me.id to owner.id) in blocks) fail(403, "요청할 수 없습니다.", "blocked")
        val request = requests.find { it.from == owner.id && it.to == me.id }
            ?: FriendRequest(newId(), owner.id, me.id).also { requests += it; emit(me.id, obj("type" to "friend.requested")) }
        return obj("result" to "friend_request", "request_id" to request.id, "user_id" to owner.id)
    }

    private fun requestFriend(me: User, b: JSONObject): String {
        val user = (b.str("user_id")?.let(users::get) ?: b.str("handle")?.let(::byHandle))?.takeIf { !it.deleted }
            ?: fail(404, "해당하는 아이디가 없습니다.")
        if (user.official != null || user == me) fail(400, "친구 요청을 보낼 수 없는 계정입니다.")
        if (setOf(me.id, user.id) in friends) fail(409, "이미 친구입니다.", "already_friends")
        if ((me.id to user.id) in blocks || (user.id to me.id) in blocks) fail(403, "요청할 수 없습니다.", "blocked")
        // A request the other side already sent is accepted instead.
        requests.find { it.from == user.id && it.to == me.id }?.let { accept(it); return it.id }
        if (requests.any { it.from == me.id && it.to == user.id }) fail(409, "이미 요청했습니다.", "already_requested")
        val request = FriendRequest(newId(), me.id, user.id)
        requests += request
        emit(user.id, obj("type" to "friend.requested"))
        return request.id
    }

    private fun accept(request: FriendRequest): Room {
        requests.removeIf { setOf(it.from, it.to) == setOf(request.from, request.to) }
        friends += setOf(request.from, request.to)
        val room = direct(request.from, request.to) ?: newDirect(request.from, request.to)
        room.members.values.forEach { it.leftAt = null }
        changed(room)
        return room
    }

    /** Ends a friendship; the caller leaves their direct room. False when they were not friends. */
    private fun unfriend(me: String, other: String): Boolean {
        if (!friends.remove(setOf(me, other))) return false
        direct(me, other)?.let { it.members.getValue(me).leftAt = now(); changed(it) }
        return true
    }

    private fun direct(a: String, b: String) = rooms.values.find { it.type == "direct" && a in it.members && b in it.members }

    private fun newDirect(a: String, b: String) = Room(newId(), "direct", null).also { room ->
        rooms[room.id] = room
        listOf(a, b).forEach { room.members[it] = Member(it, "member") }
    }

    private fun openDirect(me: User, userId: String?): Room {
        val user = users[userId]?.takeIf { !it.deleted && it != me } ?: fail(404, "해당하는 아이디가 없습니다.")
        user.official?.let { return follow(me, it) }
        val room = direct(me.id, user.id)
        if (room == null) {
            if (setOf(me.id, user.id) !in friends) fail(403, "친구에게만 메시지를 보낼 수 있습니다.", "not_friends")
            return newDirect(me.id, user.id).also(::changed)
        }
        room.members.getValue(me.id).takeIf { it.leftAt != null }?.let { it.leftAt = null; changed(room) }
        return room
    }

    private fun createGroup(me: User, b: JSONObject): Room {
        val ids = b.optJSONArray("member_ids").strings().distinct() - me.id
        if (ids.any { setOf(me.id, it) !in friends }) fail(403, "친구만 초대할 수 있습니다.", "not_friends")
        if (ids.size + 1 > 20) fail(400, "인원 상한은 20명입니다.", "member_limit")
        val room = Room(newId(), "group", b.str("title")?.trim()?.take(40))
        rooms[room.id] = room
        room.members[me.id] = Member(me.id, "owner")
        ids.forEach { room.members[it] = Member(it, "member") }
        changed(room)
        return room
    }

    private fun invite(me: User, room: Room, userIds: List<String>) {
        owner(room, me)
        // Newcomers and members who left; those already in the room are skipped.
        val joining = userIds.distinct().filter { id -> users[id]?.deleted == false && room.members[id]?.leftAt.let { it != null || id !in room.members } }
        if (room.members.values.count { it.leftAt == null } + joining.size > 20) fail(400, "인원 상한은 20명입니다.", "member_limit")
        joining.forEach { room.members.getOrPut(it) { Member(it, "member") }.leftAt = null }
        changed(room)
    }

    private fun updateRoom(me: User, room: Room, b: JSONObject) {
        val member = member(room, me)
        b.str("title")?.let { title ->
            if (room.type != "group") fail(400, "그룹 대화방만 이름을 바꿀 수 있습니다.")
            owner(room, me)
            if (title.trim().length !in 1..40) fail(400, "방 이름을 확인해 주세요.")
            room.title = title.trim()
        }
        if (b.has("muted")) member.muted = b.getBoolean("muted")
        if (b.has("pinned")) member.pinned = b.getBoolean("pinned")
        changed(room)
    }

    private fun room(id: String) = rooms[id] ?: fail(404, "대화방을 찾을 수 없습니다.")

    private fun member(room: Room, user: User, active: Boolean = false): Member =
        room.members[user.id]?.takeIf { !active || it.leftAt == null } ?: fail(403, "대화방에 참여하고 있지 않습니다.", "not_member")

    private fun owner(room: Room, me: User) {
        if (member(room, me, active = true).role != "owner") fail(403, "방장만 할 수 있습니다.", "not_owner")
    }

    private fun message(id: String) = rooms.values.firstNotNullOfOrNull { room -> room.messages.find { it.id == id } }
        ?: fail(404, "메시지를 찾을 수 없습니다.")

    private fun official(id: String) = officials[id] ?: fail(404, "찾을 수 없습니다.")

    private fun follow(me: User, official: Official): Room {
        val account = users.getValue("u-${official.id}")
        links.getOrPut(me.id to official.id) { Link() }
        direct(me.id, account.id)?.let { room ->
            room.members.getValue(me.id).takeIf { it.leftAt != null }?.let { it.leftAt = null; changed(room) }
            return room
        }
        return newDirect(me.id, account.id).also {
            post(account, it, null, official.welcome, origin = "broadcast")
            changed(it)
        }
    }

    /** Stores a message after the room's rules are checked and sends it to every active member. */
    private fun post(
        sender: User, room: Room, clientMsgId: String?, body: String?, attachments: List<JSONObject> = emptyList(),
        origin: String = if (sender.official != null) "reply" else "user",
    ): Msg {
        // The same client_msg_id again is a retry: the stored message is the answer.
        clientMsgId?.let { id -> room.messages.find { it.senderId == sender.id && it.clientMsgId == id }?.let { return it } }
        member(room, sender, active = true)
        if (attachments.isEmpty() && body.isNullOrBlank()) fail(400, "메시지를 입력해 주세요.")
        room.members.values.find { room.type == "direct" && it.userId != sender.id }?.let { peer ->
            val other = users.getValue(peer.userId)
            if (peer.leftAt != null) fail(403, "대화를 이어갈 수 없습니다.", "peer_left")
            if (other.official?.accepts == false) fail(403, "이 서비스는 메시지를 받지 않습니다.", "inbox_closed")
            if ((other.id to sender.id) in blocks) fail(403, "메시지를 보낼 수 없습니다.", "blocked")
        }
        val type = if (attachments.isEmpty()) "text" else "image"
        val message = Msg(newId(), room, room.messages.size + 1, sender.id, clientMsgId, type, origin, body, now(), attachments)
        room.messages += message
        val event = obj("type" to "message.created", "message" to messageJson(message))
        room.members.values.filter { it.leftAt == null }.forEach { emit(it.userId, event) }
        return message
    }

    private fun read(me: User, room: Room, seq: Int) {
        val member = member(room, me)
        // A read mark never moves back; only a raised one is announced.
        if (seq <= member.lastRead) return
        member.lastRead = seq
        val event = obj("type" to "read.updated", "conversation_id" to room.id, "user_id" to me.id, "seq" to seq)
        room.members.values.filter { it.leftAt == null }.forEach { emit(it.userId, event) }
    }

    private fun roomJson(room: Room, me: User): JSONObject {
        val member = room.members.getValue(me.id)
        return obj(
            "id" to room.id, "type" to room.type, "title" to room.title, "image_url" to null,
            "muted" to member.muted, "pinned" to member.pinned,
            "unread_count" to room.messages.count { it.seq > member.lastRead && it.senderId != me.id && it.type != "deleted" },
            "last_message" to room.messages.lastOrNull { (me.id to it.id) !in hidden }?.let(::messageJson),
            "members" to JSONArray(room.members.values.map(::memberJson)),
        )
    }

    private fun memberJson(member: Member): JSONObject {
        val user = users.getValue(member.userId)
        return obj(
            "user_id" to user.id, "role" to member.role, "handle" to user.handle, "display_name" to user.name,
            "kind" to kind(user), "avatar_url" to user.avatar, "accepts_user_messages" to (user.official?.accepts ?: true),
            "left_at" to member.leftAt?.toString(),
        )
    }

    private fun messageJson(m: Msg) = obj(
        "id" to m.id, "conversation_id" to m.room.id, "seq" to m.seq, "sender_id" to m.senderId,
        "client_msg_id" to m.clientMsgId, "type" to m.type, "origin" to m.origin, "body" to m.body,
        "created_at" to m.at.toString(), "attachments" to JSONArray(m.attachments),
    )

    private fun uploadUrl(key: String) = "$origin/v1/uploads/$key"

    private fun changed(room: Room) {
        val event = obj("type" to "conversation.changed", "conversation_id" to room.id)
        room.members.keys.forEach { emit(it, event) }
    }

    /** Sends [frame] to every authenticated socket of the user. */
    private fun emit(userId: String, frame: JSONObject) {
        conns.filter { it.userId == userId }.forEach { it.ws?.send(frame.toString()) }
    }

    private fun frame(conn: Conn, text: String) {
        val f = runCatching { JSONObject(text) }.getOrNull() ?: return
        val me = conn.userId?.let(users::get)
        val type = f.optString("type")
        when {
            type == "auth" -> {
                // A refused socket stays open: the client refreshes and connects again.
                conn.userId = live(f.optString("access_token"))?.userId
                conn.ws?.send((if (conn.userId != null) obj("type" to "auth.ok") else unauthorized()).toString())
            }
            me == null -> Unit
            type == "typing.start" || type == "typing.stop" -> {
                val room = rooms[f.optString("conversation_id")] ?: return
                if (room.members[me.id]?.leftAt != null || me.id !in room.members) return
                val event = obj("type" to "typing", "conversation_id" to room.id, "user_id" to me.id, "active" to (type == "typing.start"))
                room.members.values.filter { it.leftAt == null && it.userId != me.id }.forEach { emit(it.userId, event) }
            }
            type == "read" -> runCatching { read(me, room(f.optString("conversation_id")), f.optInt("seq")) }
            // Already stored over HTTP in practice; post() answers a known client_msg_id with no new message.
            type == "message.send" -> runCatching { post(me, room(f.optString("conversation_id")), f.str("client_msg_id"), f.str("body")) }
        }
    }

    /** Why a request is refused: the HTTP status and the error body. */
    private class Fail(val status: Int, val code: String, message: String) : Exception(message)

    private fun fail(status: Int, message: String, code: String = defaultCodes.getValue(status)): Nothing =
        throw Fail(status, code, message)

    private class Official(val id: String, val handle: String, val name: String, val bio: String, val accepts: Boolean, val welcome: String)

    private class User(val id: String, var email: String?, var password: String?, val official: Official? = null) {
        var handle: String? = official?.handle
        var name: String? = official?.name
        var avatar: String? = null
        var handleChanged = false
        var invite: String? = null
        var deleted = false
    }

    private class Session(val userId: String, val access: String, val refresh: String, val expires: Instant) {
        var alive = true
    }

    private class Member(val userId: String, val role: String) {
        var leftAt: Instant? = null
        var lastRead = 0
        var muted = false
        var pinned = false
    }

    private class Room(val id: String, val type: String, var title: String?) {
        val members = LinkedHashMap<String, Member>()
        val messages = mutableListOf<Msg>()
    }

    private class Msg(
        val id: String, val room: Room, val seq: Int, val senderId: String, val clientMsgId: String?,
        var type: String, val origin: String, var body: String?, val at: Instant, var attachments: List<JSONObject>,
    )

    private class FriendRequest(val id: String, val from: String, val to: String)

    private class Link {
        var optOut = false
        var blocked = false
    }

    /** One socket: which user it authenticated as, if any. */
    private inner class Conn : WebSocketListener() {
        var ws: WebSocket? = null
        var userId: String? = null

        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(lock) { ws = webSocket; conns += this }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            synchronized(lock) { frame(this, text) }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            gone()
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone()

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone()

        private fun gone() {
            synchronized(lock) { conns -= this }
        }
    }
}

/** Standalone: serves on port 8080 (or args[0]), prints the origin and runs until killed. */
fun main(args: Array<String>) {
    println(ChatServer().start(args.firstOrNull()?.toInt() ?: 8080))
    Thread.currentThread().join()
}
