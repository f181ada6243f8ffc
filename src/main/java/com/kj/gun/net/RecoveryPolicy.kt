/*
 * Supplies a backoff schedule and the rule for which requests may be replayed.
 */
package com.kj.gun.net

/** Shared replay and retry rules for client regeneration flows. */
object RecoveryPolicy {
    const val WINDOW_MS = 120_000L

    /**
     * Attempts 0, 1 and 2 wait 1s, 2s and 5s; attempt 3 and above, and negative values, wait 10s.
     */
    fun delay(attempt: Int): Long = when (attempt) {
        0 -> 1_000L
        1 -> 2_000L
        2 -> 5_000L
        else -> 10_000L
    }

    /** Only non-POST requests or safe receive requests with a UUID ID may be replayed. */
    fun canReplay(
        isPost: Boolean,
        path: String,
        receivePath: String,
        requestId: String,
        safeReceive: Boolean = false
    ): Boolean {
        // A POST passes only when flagged safeReceive, aimed at receivePath, and carrying a
        // UUID-shaped id.
        if (!isPost) return true
        return safeReceive && path == receivePath &&
            requestId.matches(Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}"))
    }
}
