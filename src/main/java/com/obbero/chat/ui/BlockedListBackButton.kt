package com.obbero.chat.ui

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Top-bar back button for the blocked list. It holds only the back callback and draws an icon
 * button that calls it.
 */
internal class BlockedListBackButton(
    private val onBack: () -> Unit,
) : (Composer, Int) -> Unit {
    override fun invoke(`$composer`: Composer, `$changed`: Int) {
        sourceInformation(`$composer`, "C122@5887L101:SettingsScreens.kt#uis0m8")
        // Skips the redraw when the changed bits report nothing new and the composer allows
        // skipping. Otherwise it draws again.
        if (`$changed` and 3 != 2 || !`$composer`.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    1951113087,
                    `$changed`,
                    -1,
                    "com.obbero.chat.ui.BlockedListScreen.<anonymous>.<anonymous> (SettingsScreens.kt:122)",
                )
            }
            IconButton(
                onBack,
                null,
                false,
                null,
                null,
                null,
                `ComposableSingletons$SettingsScreensKt`.INSTANCE.`getLambda$_555391587$app_release`(),
                `$composer`,
                1572864,
                62,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            `$composer`.skipToGroupEnd()
        }
    }
}
