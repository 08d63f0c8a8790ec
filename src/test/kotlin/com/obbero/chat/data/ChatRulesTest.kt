/*
 * Pins the form rules of ChatRules, the invite link format of ChatApi and the request paths of
 * ChatPath with fixed examples. Each test calls the functions directly and compares the results.
 * Limits are tested as pairs just inside and just outside, so a changed bound fails a single
 * assertion. The only shared state is the chat.origin system property, which one test sets and
 * clears in a finally block.
 */
package com.obbero.chat.data

import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the forms, the group limit, revoking and links rest on; invite links and paths. */
class ChatRulesTest {
    @Test
    fun handleIsNormalizedThenChecked() {
        // The raw handle is trimmed, loses its leading @ and is lowercased.
        assertEquals("bob_1", ChatRules.normalizedHandle(" @Bob_1 "))
        assertTrue(ChatRules.isValidHandle("@Bob_1"))
        // Two characters are too short, twenty are allowed and twenty-one are not; an underscore
        // passes while a hyphen does not.
        assertFalse(ChatRules.isValidHandle("ab"))
        assertTrue(ChatRules.isValidHandle("a".repeat(20)))
        assertFalse(ChatRules.isValidHandle("a".repeat(21)))
        assertFalse(ChatRules.isValidHandle("bob-1"))
    }

    @Test
    fun emailNeedsOneAtAndADottedDomain() {
        assertTrue(ChatRules.isValidEmail(" Ann@Mail.Example "))
        // These fail in turn for a domain without a dot, an empty local part, a domain starting
        // with a dot, a trailing dot and a second @.
        assertFalse(ChatRules.isValidEmail("ann@mail"))
        assertFalse(ChatRules.isValidEmail("@mail.example"))
        assertFalse(ChatRules.isValidEmail("ann@.example"))
        assertFalse(ChatRules.isValidEmail("ann@mail.example."))
        assertFalse(ChatRules.isValidEmail("a@b@mail.example"))
    }

    @Test
    fun passwordNeedsEightToSixtyFourWithLetterAndDigit() {
        // Eight characters pass and seven fail. Letters alone or digits alone fail. "a1" repeated
        // 33 times is 66 characters, which is past 64.
        assertTrue(ChatRules.isValidPassword("abcdefg1"))
        assertFalse(ChatRules.isValidPassword("abcdef1"))
        assertFalse(ChatRules.isValidPassword("abcdefgh"))
        assertFalse(ChatRules.isValidPassword("12345678"))
        assertFalse(ChatRules.isValidPassword("a1".repeat(33)))
    }

    @Test
    fun onlyOwnMessagesWithinTenMinutesCanBeRevoked() {
        val sent = Instant.parse("2026-12-16T10:00:00Z")
        // Exactly 600 s after sending still counts and 1 ms more does not, so the end of the
        // window is inclusive. Someone else's message is refused even at zero elapsed time.
        assertTrue(ChatRules.canRevoke(sent, sent.plusSeconds(600), isMine = true))
        assertFalse(ChatRules.canRevoke(sent, sent.plusSeconds(600).plusMillis(1), isMine = true))
        assertFalse(ChatRules.canRevoke(sent, sent, isMine = false))
    }

    @Test
    fun linksLeaveTrailingPunctuationOut() {
        val body = "see https://a.example/x?y=1). and http://b.example"
        // Spans are start and end-exclusive: "see " puts the first link at 4, and its 23
        // characters end at 27. The ")." after it stays out. The second link starts at 34 and runs
        // to the end of the 50-character body.
        assertEquals(
            listOf(TextLink(4, 27, "https://a.example/x?y=1"), TextLink(34, 50, "http://b.example")),
            ChatRules.linkSpans(body),
        )
        assertTrue(ChatRules.linkSpans("no link here").isEmpty())
    }

    @Test
    fun suggestedGroupTitleDropsBlanksAndIsCut() {
        assertEquals("Ann, Bo", ChatRules.suggestedGroupTitle(listOf(" Ann ", "", "Bo")))
        // Person0 to Person9 joined with ", " would be 10·7 + 9·2 = 88 characters; the title is
        // cut to 40.
        assertEquals(40, ChatRules.suggestedGroupTitle(List(10) { "Person$it" }).length)
    }

    @Test
    fun inviteCodeComesOnlyFromOurLinks() {
        val code = "abcDEF0123456789_-xy"
        assertEquals(code, ChatApi.inviteCode(ChatApi.inviteUrl(code)))
        // Scheme and host match in any case, and a doubled or trailing slash is tolerated.
        assertEquals(code, ChatApi.inviteCode("HTTPS://TALK.SERVICE.EXAMPLE//i/$code/"))
        // These are refused in turn: a host that only begins with ours, another first segment, a
        // 15-character code, an extra segment and text that is not a URI.
        assertNull(ChatApi.inviteCode("https://talk.service.example.evil.example/i/$code"))
        assertNull(ChatApi.inviteCode("https://talk.service.example/x/$code"))
        assertNull(ChatApi.inviteCode("https://talk.service.example/i/${code.take(15)}"))
        assertNull(ChatApi.inviteCode("https://talk.service.example/i/$code/more"))
        assertNull(ChatApi.inviteCode("not a uri ::"))
    }

    @Test
    fun originSettingMovesRequestsAndSocketButNotInviteLinks() {
        try {
            // The property moves the HTTP origin and the socket, which switches to ws and gains
            // /v1/ws.
            System.setProperty("chat.origin", "http://127.0.0.1:8080")
            assertEquals("http://127.0.0.1:8080", ChatApi.server())
            assertEquals("ws://127.0.0.1:8080/v1/ws", ChatApi.socket())
            // Invite links keep the fixed public host whatever the property says.
            assertEquals("https://talk.service.example/i/c", ChatApi.inviteUrl("c"))
        } finally {
            System.clearProperty("chat.origin")
        }
        assertEquals(ChatApi.origin, ChatApi.server())
        assertEquals(ChatApi.socketUrl, ChatApi.socket())
    }

    @Test
    fun pathsEscapeFreeTextAndLeaveOutMissingBounds() {
        // Spaces, & and / are escaped so free text cannot add query parameters or path segments.
        assertEquals("/v1/users?handle=a%20b%26c", ChatPath.users("a b&c"))
        assertEquals("/v1/invites/a%20b%2Fc", ChatPath.openInvite("a b/c"))
        // Null bounds are left out, and after_seq comes before before_seq.
        assertEquals("/v1/conversations/c1/messages", ChatPath.messages("c1", null, null))
        assertEquals("/v1/conversations/c1/messages?after_seq=5&before_seq=9", ChatPath.messages("c1", 5, 9))
        assertEquals("/v1/conversations/c1/messages?before_seq=9", ChatPath.messages("c1", null, 9))
        assertEquals("/v1/sync?after=a%3Db%26c", ChatPath.sync("a=b&c"))
    }
}
