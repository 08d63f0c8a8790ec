package com.obbero.chat.ui

import kotlinx.coroutines.flow.FlowCollector

/** Collector forwarding each "at bottom" value to the callback. */
internal class TrackBottomCollector(private val onBottom: (Boolean) -> Unit) :
    FlowCollector<Boolean> {

    /**
     * Forwards every emitted value unfiltered, in emission order.
     */
    override suspend fun emit(value: Boolean) {
        onBottom(value)
    }
}
