package com.obbero.chat.ui

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Back button for the delete-account top bar. It follows the same skip rule as the other back
 * buttons and differs only in its icon content.
 */
internal class DeleteAccountBackButton(
    private val onBack: () -> Unit,
) : (Composer, Int) -> Unit {
    override fun invoke(`$composer`: Composer, `$changed`: Int) {
        sourceInformation(`$composer`, "C202@9792L101:SettingsScreens.kt#uis0m8")
        if (`$changed` and 3 != 2 || !`$composer`.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(-643654361, `$changed`, -1, "com.obbero.chat.ui.DeleteAccountScreen.<anonymous>.<anonymous> (SettingsScreens.kt:202)")
            }
            IconButton(onBack, null, false, null, null, null, `ComposableSingletons$SettingsScreensKt`.INSTANCE.`getLambda$82006981$app_release`(), `$composer`, 1572864, 62)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            `$composer`.skipToGroupEnd()
        }
    }
}
