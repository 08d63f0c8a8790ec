package com.obbero.chat.data

import android.content.SharedPreferences
import org.json.JSONObject

/** Keeps the session as one JSON value in the app's preferences. */
class PrefsTokenStore(private val prefs: SharedPreferences) : TokenStore {
    // A value that no longer parses counts as no session.
    override fun load(): StoredSession? = prefs.getString(KEY, null)?.let { text ->
        runCatching {
            val json = JSONObject(text)
            StoredSession(
                json.getString("access_token"),
                json.getString("refresh_token"),
                json.getLong("expires_at"),
                parseUser(json.getJSONObject("user")),
            )
        }.getOrNull()
    }

    override fun save(session: StoredSession) {
        val user = session.user
        val userJson = JSONObject()
            .put("id", user.id).put("kind", user.kind).put("status", user.status)
            .put("handle", user.handle).put("display_name", user.displayName)
            .put("avatar_url", user.avatarUrl).put("official_account_id", user.officialAccountId)
        val json = JSONObject()
            .put("access_token", session.accessToken)
            .put("refresh_token", session.refreshToken)
            .put("expires_at", session.expiresAtMillis)
            .put("user", userJson)
        prefs.edit().putString(KEY, json.toString()).apply()
    }

    override fun clear() {
        prefs.edit().remove(KEY).apply()
    }

    private companion object {
        const val KEY = "session"
    }
}
