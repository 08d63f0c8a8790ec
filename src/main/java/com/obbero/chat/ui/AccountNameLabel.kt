package com.obbero.chat.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import com.obbero.chat.model.Account

/** TextButton content that shows the account's display name. */
internal class AccountNameLabel(private val account: Account) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(
        rowScope: RowScope,
        composer: Composer,
        changed: Int,
    ) {
        // Same skip rule: when the masked bits equal 16 and the composer is skipping, only
        // skipToGroupEnd runs.
        if (changed and 0x11 != 16 || !composer.skipping) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-1311886199, changed, -1, "com.obbero.chat.ui.NewChatSheet.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ChatScreens.kt:953)")
            }
            // Only the account's display name is supplied, and every other Text argument is left
            // unset.
            TextKt.Text_Nvy7gAk(account.displayName, null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 262142)
            // Ends the trace event started at line 85.
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
                return
            }
            return
        }
        composer.skipToGroupEnd()
    }
}
