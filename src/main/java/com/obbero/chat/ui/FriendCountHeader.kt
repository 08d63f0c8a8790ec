/*
 * Composable header for a lazy list that shows the friend count in the small title style, with
 * horizontal and vertical padding.
 */
package com.obbero.chat.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obbero.chat.model.Account

internal class FriendCountHeader(private val friends: List<Account>) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The count is the size of the list held by this instance, read on each call, so an empty
        // list shows 0.
        Text(
            "친구 ${friends.size}",
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            style = MaterialTheme.typography.titleSmall,
        )
    }
}
