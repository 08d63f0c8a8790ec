/*
 * Draws the me account as a PersonLabel from its name, handle and avatars, with the final flag
 * false.
 */
package com.obbero.chat.ui

import androidx.compose.runtime.Composable
import com.obbero.chat.model.Account

@Suppress("ktlint:standard:function-naming")
internal class MePersonLabel(private val me: Account) {
    @Composable
    operator fun invoke() = PersonLabel(me.displayName, me.handle, me.avatarJpeg, me.avatarUrl, false)
}
