package com.obbero.chat.ui

import androidx.compose.foundation.lazy.LazyListState

/**
 * Passes the list state unchanged to pinToTail and returns its result.
 */
internal suspend fun roomPinToTail(listState: LazyListState) = pinToTail(listState)
