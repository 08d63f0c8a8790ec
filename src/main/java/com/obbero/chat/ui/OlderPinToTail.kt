package com.obbero.chat.ui

import androidx.compose.foundation.lazy.LazyListState

/**
 * Private alias that hands the list state straight to pinToTail.
 */
private suspend fun olderPinToTail(listState: LazyListState) = pinToTail(listState)
