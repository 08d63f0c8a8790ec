package com.obbero.chat.ui

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.flow.FlowCollector

internal class TailRevealCollector(
    private val listState: LazyListState,
) : FlowCollector<Triple<Int, Boolean, Boolean>> {
    /**
     * The triple is read as (count, hasMyMessages, initialLoad). Every emission that meets all the
     * checks reveals the tail again.
     */
    override suspend fun emit(value: Triple<Int, Boolean, Boolean>) {
        val (size, hasMyMessages, initialLoad) = value
        // Only scroll once the list actually has laid-out items to scroll to.
        if (initialLoad && hasMyMessages && size > 0 && listState.layoutInfo.totalItemsCount > 0) {
            pinToTail(listState)
        }
    }
}
