package com.obbero.chat.ui

import androidx.compose.foundation.lazy.LazyListState

/**
 * Forwards the list state unchanged to pinToTail, exactly as olderPinToTail does.
 */
private suspend fun roomPinToTail(listState: LazyListState) = pinToTail(listState)
