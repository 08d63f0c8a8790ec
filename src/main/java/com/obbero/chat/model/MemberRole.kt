package com.obbero.chat.model

/** Role of a member inside one conversation. */
enum class MemberRole {
    /**
     * Owner is declared first, so its ordinal sorts before Member.
     */
    Owner,
    Member,
}
