package com.obbero.chat.data

/** Runs the push sync. */
suspend fun ChatStore.runSyncPush() = syncPush()
