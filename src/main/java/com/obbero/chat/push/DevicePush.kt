package com.obbero.chat.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.AudioAttributes
import android.net.Uri
import androidx.core.app.NotificationCompat
import com.obbero.chat.R

/** The push channel, the device's FCM token and the notifications that pushes post. */
object DevicePush {
    const val channelId = "messages"

    /** Creates the message channel, with the app's own tone. */
    fun ensureChannel(context: Context) {
        val sound = Uri.parse("${ContentResolver.SCHEME_ANDROID_RESOURCE}://${context.packageName}/${R.raw.message}")
        val channel = NotificationChannel(channelId, "메시지", NotificationManager.IMPORTANCE_HIGH).apply {
            setSound(sound, AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build())
        }
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }

    /** Keeps the FCM token in the app's preferences; the store sends it to the server while signed in. */
    fun store(context: Context, token: String) {
        context.getSharedPreferences("dnx.chat", Context.MODE_PRIVATE).edit().putString(TOKEN, token).apply()
    }

    /** The kept FCM token, if any. */
    fun token(prefs: SharedPreferences): String? = prefs.getString(TOKEN, null)

    /** Posts a message notification whose tap opens the conversation (extras conversation_id, message_id). */
    fun show(context: Context, data: Map<String, String>) {
        val conversationId = data["conversation_id"] ?: return
        val prefs = context.getSharedPreferences("dnx.chat", Context.MODE_PRIVATE)
        if (!prefs.getBoolean("push_enabled", true)) return
        // The launcher activity (MainActivity) reads the extras, on start or through onNewIntent.
        val open = (context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra("conversation_id", conversationId)
            .putExtra("message_id", data["message_id"])
        val tap = PendingIntent.getActivity(
            context, conversationId.hashCode(), open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // Without the preview setting the body stays hidden.
        val body = if (prefs.getBoolean("preview_enabled", true)) data["body"] ?: "새 메시지" else "새 메시지"
        val notification = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(data["title"] ?: context.getString(R.string.app_name))
            .setContentText(body)
            .setContentIntent(tap)
            .setAutoCancel(true)
            .build()
        context.getSystemService(NotificationManager::class.java)?.notify(conversationId.hashCode(), notification)
    }

    private const val TOKEN = "fcm_token"
}
