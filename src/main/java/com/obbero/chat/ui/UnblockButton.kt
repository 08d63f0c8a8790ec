package com.obbero.chat.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.obbero.chat.data.ChatStore
import com.obbero.chat.model.Account

/**
 * Trailing unblock button for one row. Its click handler is cached across recompositions.
 */
internal class UnblockButton(
    private val store: ChatStore,
    private val account: Account,
) : (Composer, Int) -> Unit {
    override fun invoke(`$composer`: Composer, `$changed`: Int) {
        sourceInformation(`$composer`, "C133@6606L29,133@6585L66:SettingsScreens.kt#uis0m8")
        if (`$changed` and 3 != 2 || !`$composer`.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(-498156303, `$changed`, -1, "com.obbero.chat.ui.BlockedListScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsScreens.kt:133)")
            }
            `$composer`.startReplaceGroup(-1633490746)
            sourceInformation(`$composer`, "CC(remember):SettingsScreens.kt#9igjgp")
            // Compared by instance, so a new store or account object, even an equal one, rebuilds
            // the handler.
            val invalid = `$composer`.changedInstance(this.store) or `$composer`.changedInstance(this.account)
            var cached = `$composer`.rememberedValue()
            // Recreate the click handler only when the store or account changed
            if (invalid || cached === Composer.Empty) {
                cached = UnblockAction(this.store, this.account)
                `$composer`.updateRememberedValue(cached)
            }
            @Suppress("UNCHECKED_CAST")
            val unblockAction = cached as () -> Unit
            `$composer`.endReplaceGroup()
            // Pressing the button unblocks at once, with no confirmation step.
            TextButton(unblockAction, null, false, null, null, null, null, null, null, `ComposableSingletons$SettingsScreensKt`.INSTANCE.`getLambda$_1009222546$app_release`(), `$composer`, 805306368, 510)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            `$composer`.skipToGroupEnd()
        }
    }
}
