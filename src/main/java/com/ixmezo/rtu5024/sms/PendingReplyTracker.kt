package com.ixmezo.rtu5024.sms

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.getAndUpdate
import java.util.concurrent.ConcurrentHashMap

/**
 * Holds at most one pending request per gate; a new one replaces the previous. Each gate has
 * its own [StateFlow], so the UI sees whether a reply is awaited.
 */
object PendingReplyTracker {

    private val flows = ConcurrentHashMap<String, MutableStateFlow<PendingReply?>>()

    private fun state(gate: String): MutableStateFlow<PendingReply?> =
        flows.getOrPut(gate) { MutableStateFlow(null) }

    fun set(gate: String, pending: PendingReply) {
        state(gate).value = pending
    }

    /** Returns the pending request and clears it, so a reply is applied only once. */
    fun consume(gate: String): PendingReply? = state(gate).getAndUpdate { null }

    fun isWaiting(gate: String): Boolean = state(gate).value != null

    /** Drops the pending request without evaluating a reply. */
    fun discard(gate: String) {
        state(gate).value = null
    }

    fun observe(gate: String): StateFlow<PendingReply?> = state(gate).asStateFlow()
}
