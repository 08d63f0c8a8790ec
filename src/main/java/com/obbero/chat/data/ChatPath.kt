/*
 * Builds the server-relative path strings for every chat API endpoint, one function per endpoint,
 * with no shared state. Free-text values such as invite codes, handles and sync cursors pass
 * through query to be URL-encoded. Ids placed in path segments are inserted unchanged.
 */
package com.obbero.chat.data

import java.net.URLEncoder

object ChatPath {
    fun register() = "/v1/auth/register"
    fun registerVerify() = "/v1/auth/register/verify"
    fun login() = "/v1/auth/login"
    fun passwordCode() = "/v1/auth/password/code"
    fun passwordReset() = "/v1/auth/password/reset"
    fun mePassword() = "/v1/me/password"
    fun myInvite() = "/v1/me/invite"
    fun newInvite() = "/v1/me/invite"
    /**
     * The code is encoded, so a '/', '?' or '#' in it stays inside this one segment and cannot add
     * path segments or start a query.
     */
    fun openInvite(code: String) = "/v1/invites/${query(code)}"
    fun refresh() = "/v1/auth/refresh"
    fun logout() = "/v1/auth/logout"
    fun me() = "/v1/me"
    fun devices() = "/v1/me/devices"
    fun users(handle: String) = "/v1/users?handle=${query(handle)}"
    fun friendRequests() = "/v1/friend-requests"
    /**
     * Ids here and below are not encoded, so callers must pass values without '/', '?' or '#'.
     */
    fun friendAccept(id: String) = "/v1/friend-requests/$id/accept"
    fun friendReject(id: String) = "/v1/friend-requests/$id/reject"
    fun friend(userId: String) = "/v1/friends/$userId"
    fun blocks() = "/v1/blocks"
    fun unblock(userId: String) = "/v1/blocks/$userId"
    fun conversations() = "/v1/conversations"
    fun members(id: String) = "/v1/conversations/$id/members"
    fun removeMember(id: String, userId: String) = "/v1/conversations/$id/members/$userId"
    fun leave(id: String) = "/v1/conversations/$id/leave"
    fun conversation(id: String) = "/v1/conversations/$id"
    /**
     * Parameters are appended in the order after, then before. after=5 with before=null gives
     * ".../messages?after_seq=5", both set gives "?after_seq=5&before_seq=9", and both null adds
     * no '?'.
     */
    fun messages(id: String, after: Int?, before: Int?): String {
        val values = buildList {
            after?.let { add("after_seq=$it") }
            before?.let { add("before_seq=$it") }
        }
        val suffix = if (values.isEmpty()) "" else "?${values.joinToString("&")}"
        return "/v1/conversations/$id/messages$suffix"
    }
    fun read(id: String) = "/v1/conversations/$id/read"
    fun uploads() = "/v1/uploads"
    fun images(id: String) = "/v1/conversations/$id/images"
    fun hide(id: String) = "/v1/messages/$id/hide"
    fun deleteMessage(id: String) = "/v1/messages/$id/delete"
    fun reports() = "/v1/reports"
    /**
     * The cursor is encoded because it is placed straight into the query string.
     */
    fun sync(after: String) = "/v1/sync?after=${query(after)}"
    fun follow(id: String) = "/v1/official-accounts/$id/follow"
    fun officialLink(id: String) = "/v1/official-accounts/$id/link"
    // Form encoding turns spaces into '+'; use '%20' so the value is safe in any URL part.
    fun query(value: String) = URLEncoder.encode(value, Charsets.UTF_8.name())
        .replace("+", "%20")
}
