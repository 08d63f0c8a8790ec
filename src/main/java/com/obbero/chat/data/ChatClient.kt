package com.obbero.chat.data

import com.obbero.chat.model.ApiConversation
import com.obbero.chat.model.ApiMember
import com.obbero.chat.model.ApiMessage
import com.obbero.chat.model.ApiRead
import com.obbero.chat.model.ApiUser
import com.obbero.chat.model.SyncMember
import com.obbero.chat.model.SyncRoom
import org.json.JSONArray
import org.json.JSONObject

/**
 * JSONObject.put replaces, so a repeated key keeps its last value.
 */
internal fun json(vararg pairs: Pair<String, String>): JSONObject =
    JSONObject().apply { pairs.forEach { (k, v) -> put(k, v) } }

// A missing array reads as empty; entries that are not objects are skipped.
internal fun JSONArray?.toList(): List<JSONObject> =
    if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }

/**
 * Missing and JSON null both give null, where optString would return the text "null"; numbers and
 * booleans come back as strings.
 */
private fun JSONObject.nullable(key: String): String? =
    if (has(key) && !isNull(key)) optString(key) else null

/**
 * A missing id throws JSONException; other absent fields take defaults or null.
 */
internal fun parseUser(obj: JSONObject): ApiUser = ApiUser(
    id = obj.getString("id"),
    kind = obj.optString("kind", "person"),
    handle = obj.nullable("handle"),
    displayName = obj.nullable("display_name"),
    avatarUrl = obj.nullable("avatar_url"),
    status = obj.optString("status", "active"),
    officialAccountId = obj.nullable("official_account_id")
)

/**
 * Only the first attachment's url is kept; none, or a non-object first entry, gives null. A
 * missing seq reads as 0.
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
 * Absent muted or pinned reads false, unread_count 0; a last_message without id throws and fails
 * the whole conversation.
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
 * Unlike parseMember, role and kind get no defaults here and stay null when absent.
 */
internal fun parseSync(obj: JSONObject): SyncRoom = SyncRoom(
    id = obj.getString("id"),
    messages = obj.optJSONArray("messages").toList().map { parseMessage(it) },
    reads = obj.optJSONArray("reads").toList().map {
        // A missing user_id throws and fails the whole room; a missing last_read_seq reads as 0.
        ApiRead(it.getString("user_id"), it.optInt("last_read_seq"))
    },
    members = obj.optJSONArray("members").toList().map {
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
