/*
 * Feeds hand-written JSON to the parse functions and to ChatClient.parseError and checks the
 * values the client builds from it. The checks focus on what a missing or null field turns into.
 * The tests share no state, and the ChatClient built for the error test is given a token store
 * that keeps nothing.
 */
package com.obbero.chat.data

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** What the client makes of the server's JSON, defaults and errors included. */
@RunWith(RobolectricTestRunner::class)
class ParseTest {
    @Test
    fun userKeepsNullsAsNullAndDefaultsKindAndStatus() {
        // Handle is an explicit JSON null and kind and status are absent: the null stays null, not
        // the text "null", and the others default to "person" and "active".
        val u = parseUser(JSONObject("""{"id":"u1","handle":null,"display_name":"Ann","bio":"hi"}"""))
        assertEquals("person", u.kind)
        assertEquals("active", u.status)
        assertNull(u.handle)
        assertEquals("Ann", u.displayName)
        assertEquals("hi", u.bio)
    }

    @Test
    fun messageTakesTheFirstAttachmentAndDefaults() {
        val m = parseMessage(JSONObject("""{"id":"m1","conversation_id":"c1","attachments":[{"url":"http://x/1"},{"url":"http://x/2"}]}"""))
        // Of two attachments, only the first one's url becomes imageUrl. A missing seq, type and
        // origin give 0, "text" and "user".
        assertEquals("http://x/1", m.imageUrl)
        assertEquals(0, m.seq)
        assertEquals("text", m.type)
        assertEquals("user", m.origin)
        // An attachment that is a bare string rather than an object yields no image.
        assertNull(parseMessage(JSONObject("""{"id":"m2","conversation_id":"c1","attachments":["x"]}""")).imageUrl)
    }

    @Test
    fun conversationMembersAcceptMessagesUnlessTold() {
        val c = parseConversation(JSONObject(
            """{"id":"c1","members":[{"user_id":"a"},{"user_id":"b","accepts_user_messages":false,"left_at":"2026-12-16T10:00:00Z"}],
               "last_message":{"id":"m1","conversation_id":"c1","seq":3}}"""
        ))
        // A missing type means a direct conversation, and the missing flags and count read as
        // false and 0. last_message is parsed as a full message.
        assertEquals("direct", c.type)
        assertFalse(c.muted || c.pinned)
        assertEquals(0, c.unreadCount)
        assertEquals(3, c.lastMessage?.seq)
        // A member without accepts_user_messages accepts them and is a plain "member"; left_at is
        // kept as the raw string.
        assertTrue(c.members[0].acceptsUserMessages)
        assertEquals("member", c.members[0].role)
        assertFalse(c.members[1].acceptsUserMessages)
        assertEquals("2026-12-16T10:00:00Z", c.members[1].leftAt)
    }

    @Test
    fun syncLeavesRoleAndKindNullAndReadsDefaultToZero() {
        val room = parseSync(JSONObject("""{"id":"c1","reads":[{"user_id":"a"}],"members":[{"user_id":"a"}]}"""))
        // In sync data a read without last_read_seq counts as 0, while member role and kind stay
        // null instead of taking the conversation defaults.
        assertEquals(0, room.reads.single().lastReadSeq)
        assertNull(room.members.single().role)
        assertNull(room.members.single().kind)
        assertTrue(room.messages.isEmpty())
    }

    @Test
    fun errorsUseTheServersMessageOrTheGenericOne() {
        val client = ChatClient(object : TokenStore {
            override fun load(): StoredSession? = null
            override fun save(session: StoredSession) {}
            override fun clear() {}
        })
        // When both code and message are present, both are taken, and the status passes through.
        val known = client.parseError(409, """{"code":"handle_taken","message":"이미 사용 중인 아이디입니다."}""")
        assertEquals(409, known.status)
        assertEquals("handle_taken", known.code)
        assertEquals("이미 사용 중인 아이디입니다.", known.message)
        // A body without a code is reported as invalid_response.
        assertEquals("invalid_response", client.parseError(400, """{"message":"x"}""").code)
        // A body that is not JSON gets invalid_response together with the generic message.
        val garbled = client.parseError(502, "<html>")
        assertEquals("invalid_response", garbled.code)
        assertEquals("일시적인 오류입니다.", garbled.message)
    }
}
