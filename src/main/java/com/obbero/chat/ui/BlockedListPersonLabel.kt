package com.obbero.chat.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.obbero.chat.model.Account
import com.obbero.chat.model.AccountKind

/**
 * Headline of one blocked-account row, built entirely from that account's fields.
 */
internal class BlockedListPersonLabel(
    private val account: Account,
) : (Composer, Int) -> Unit {
    override fun invoke(`$composer`: Composer, `$changed`: Int) {
        sourceInformation(`$composer`, "C132@6412L125:SettingsScreens.kt#uis0m8")
        if (`$changed` and 3 != 2 || !`$composer`.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(270708972, `$changed`, -1, "com.obbero.chat.ui.BlockedListScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsScreens.kt:132)")
            }
            // The official badge is not stored on the account. It is true only when the account
            // kind is Official.
            PersonLabel(account.displayName, account.handle, account.avatarJpeg, account.avatarUrl, account.kind == AccountKind.Official, null, `$composer`, 0, 32)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            `$composer`.skipToGroupEnd()
        }
    }
}
