/*
 * Shows the fixed Korean remove-member label; it needs a RowScope receiver, such as button
 * content.
 */
package com.obbero.chat.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.RemoveMemberButtonLabel() {
    Text("내보내기")
}
