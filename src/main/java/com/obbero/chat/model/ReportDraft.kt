package com.obbero.chat.model

/**
 * An open report / block / mute composer for one member: the reported user and,
 * for a message report, the message it is about; null for a member-level action.
 */
data class ReportDraft(val userId: String, val messageId: String?)
