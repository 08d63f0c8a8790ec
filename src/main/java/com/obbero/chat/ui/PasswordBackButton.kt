package com.obbero.chat.ui

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Back button for the password screen's top bar. It calls the given back callback when pressed.
 */
internal class PasswordBackButton(
    private val onBack: () -> Unit,
) : (Composer, Int) -> Unit {
    override fun invoke(`$composer`: Composer, `$changed`: Int) {
        sourceInformation(`$composer`, "C155@7337L101:SettingsScreens.kt#uis0m8")
        // Draws again only when the changed bits or the composer rule out skipping.
        if (`$changed` and 3 != 2 || !`$composer`.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(1386164686, `$changed`, -1, "com.obbero.chat.ui.PasswordScreen.<anonymous>.<anonymous> (SettingsScreens.kt:155)")
            }
            IconButton(onBack, null, false, null, null, null, `ComposableSingletons$SettingsScreensKt`.INSTANCE.`getLambda$_49131408$app_release`(), `$composer`, 1572864, 62)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            `$composer`.skipToGroupEnd()
        }
    }
}
