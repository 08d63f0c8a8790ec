package com.obbero.chat.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.obbero.chat.data.ChatStore
import com.obbero.chat.model.Account

/**
 * Draws one blocked-account row of the lazy list: the account label plus an unblock button.
 */
class BlockedItemContent(
    private val items: List<Account>,
    private val store: ChatStore,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(`$this$items`: LazyItemScope, index: Int, `$composer`: Composer, `$changed`: Int) {
        var `$changed` = `$changed`
        sourceInformation(`$composer`, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // When the caller left the scope's bits unset, it is checked here and marked changed (4)
        // or unchanged (2).
        if (`$changed` and 6 == 0) {
            `$changed` = `$changed` or if (`$composer`.changed(`$this$items`)) 4 else 2
        }
        // The index is checked the same way and marked 32 when changed or 16 when not.
        if (`$changed` and 48 == 0) {
            `$changed` = `$changed` or if (`$composer`.changed(index)) 32 else 16
        }
        if (`$composer`.shouldExecute(`$changed` and 147 != 146, `$changed` and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(802480018, `$changed`, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            // The account is looked up by index in the list captured at construction. That list
            // must match the one the lazy list was sized from.
            val account = this.items.get(index)
            `$composer`.startReplaceGroup(331977623)
            sourceInformation(`$composer`, "C*132@6410L129,133@6583L70,131@6358L318:SettingsScreens.kt#uis0m8")
            ListItem(rememberComposableLambda(270708972, true, BlockedListPersonLabel(account), `$composer`, 54), null, null, null, null, rememberComposableLambda(-498156303, true, UnblockButton(this.store, account), `$composer`, 54), null, 0.0f, 0.0f, `$composer`, 196614, 478)
            `$composer`.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            `$composer`.skipToGroupEnd()
        }
    }
}
