package com.obbero.chat

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import com.obbero.chat.data.ChatStore
import com.obbero.chat.push.DevicePush
import com.obbero.chat.ui.DnxTheme
import com.obbero.chat.ui.Root
import com.google.firebase.messaging.FirebaseMessaging

class MainActivity : ComponentActivity() {
    // The store's factory is given the application context, not the Activity.
    private lateinit var store: ChatStore

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Must be assigned before the intent handling and permission check below, which all read
        // the lateinit store.
        store = ViewModelProvider(
            this,
            ChatStore.factory(applicationContext)
        )[ChatStore::class.java]

        // Deliver the starting intent now that the store exists.
        deliverInvite(intent)
        deliverPush(intent)

        // Ask for POST_NOTIFICATIONS when notifications are enabled in the
        // app but the permission has not been granted yet.
        askNotificationPermission()

        // Runs asynchronously; a failed token fetch stores nothing and is not retried here.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (task.isSuccessful) DevicePush.store(applicationContext, task.result)
        }

        setContent {
            DnxTheme {
                // A plain themed surface, not a Scaffold; it fills the window
                // and is padded by the keyboard's height.
                Surface(
                    modifier = Modifier
                        .fillMaxSize()
                        .imePadding()
                ) {
                    // The composed UI gets the same store instance that receives intents.
                    Root(store)
                }
            }
        }
    }

    // Links and pushes that reach an already-running instance arrive here.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Later getIntent() calls then return this intent rather than the one that launched the
        // activity.
        setIntent(intent)
        deliverInvite(intent)
        deliverPush(intent)
    }

    /**
     * Registered as a property initializer so it happens during construction, before the activity
     * is started, as registerForActivityResult requires.
     */
    private val notifications = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { _ ->
        // Nothing to do with the result here.
    }

    private fun askNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33; older versions need no
        // request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (!store.notificationsEnabled) return
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        ) return

        notifications.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    private fun deliverPush(i: Intent?) {
        // Intents without conversation_id are not pushes and are ignored; message_id may be absent
        // and is passed as null.
        val convoId = i?.getStringExtra("conversation_id") ?: return
        val messageId = i.getStringExtra("message_id")
        // Consume the extras so the same push is not opened twice.
        i.removeExtra("conversation_id")
        i.removeExtra("message_id")
        store.openFromPush(convoId, messageId)
    }

    private fun deliverInvite(i: Intent?) {
        // Any intent carrying a data URI is forwarded as is; launches without one return here.
        val uri = i?.dataString ?: return
        store.openInviteLink(uri)
    }
}
