package com.obbero.chat.data

import android.content.Context

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * Builds the [ChatStore] with its [ChatClient] and token store backed by the
 * "dnx.chat" preferences.
 */
class ChatStoreFactory(private val app: Context) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // One preferences file backs both the token store and the ChatStore itself.
        val prefs = app.getSharedPreferences("dnx.chat", Context.MODE_PRIVATE)
        return ChatStore(ChatClient(PrefsTokenStore(prefs)), prefs, app) as T
    }
}
