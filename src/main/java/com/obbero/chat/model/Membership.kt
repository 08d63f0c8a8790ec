/*
 * Holds one user's conversation role, last-read sequence, join instant and optional leave instant.
 */
package com.obbero.chat.model

import java.time.Instant

data class Membership(
    val userId: String,
    val role: MemberRole,
    val lastReadSeq: Int,
    val joinedAt: Instant,
    val leftAt: Instant?,
)
