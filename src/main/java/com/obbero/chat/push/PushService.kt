package com.obbero.chat.push

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/** Receives FCM: a new token is kept, a message push becomes a notification. */
class PushService : FirebaseMessagingService() {
    override fun onNewToken(token: String) = DevicePush.store(applicationContext, token)

    override fun onMessageReceived(message: RemoteMessage) = DevicePush.show(applicationContext, message.data)
}
