package com.obbero.chat.ui

import androidx.compose.runtime.MutableState

import com.obbero.chat.data.ChatStore

// ─────────────────────────────────────────────────────────────────────────────
// Invite screen
// ─────────────────────────────────────────────────────────────────────────────

/** Rotates the invite code and, when one comes back, shows it and clears the note. */
internal suspend fun refreshInvite(
    store: ChatStore,
    link: MutableState<String?>,
    note: MutableState<String?>,
) {
    // A null result leaves the current link and note untouched.
    val fresh = store.createInviteCode(force = true)
    // The note is cleared only together with setting a new link.
    if (fresh != null) { link.value = fresh; note.value = null }
}
