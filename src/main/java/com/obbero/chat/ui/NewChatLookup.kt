package com.obbero.chat.ui

import androidx.compose.runtime.MutableState
import com.obbero.chat.data.ChatStore
import com.obbero.chat.model.Account
import kotlinx.coroutines.CoroutineScope

/** Looks up the trimmed name in the store and records the found account and whether none was found. */
internal class NewChatLookup(
    private val store: ChatStore,
    private val trimmed: String,
    private val lookup: MutableState<Account?>,
    private val miss: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val found = store.lookup(trimmed)
        lookup.value = found
        // Both states come from one result, so miss is true exactly when lookup is null. Each call
        // overwrites the previous outcome.
        miss.value = found == null
    }
}
