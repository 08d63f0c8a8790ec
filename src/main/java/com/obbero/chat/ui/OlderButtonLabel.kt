package com.obbero.chat.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.OlderButtonLabel(olderFailed: MutableState<Boolean>) {
    // Reading olderFailed.value here makes the label recompose whenever the flag changes. The
    // first string appears while it is true.
    Text(
        if (olderFailed.value) "이전 메시지를 불러오지 못했습니다."
        else "이전 메시지"
    )
}
