package com.obbero.chat

import android.app.Application
import com.obbero.chat.push.DevicePush

/** Process-wide setup: makes sure the push notification channel exists. */
class ChatApp : Application() {
    override fun onCreate() {
        // Runs before any activity or service of this process is created.
        super.onCreate()
        DevicePush.ensureChannel(this)
    }
}
