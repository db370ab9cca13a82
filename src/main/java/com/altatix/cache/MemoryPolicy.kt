package com.altatix.cache

import java.time.Duration

/**
 * How a memory cache keeps its entries: at most [maxEntries], each a miss once older than
 * [expireAfter], and reloaded in the background once older than [refreshAfter].
 */
data class MemoryPolicy(
    val maxEntries: Int,
    val expireAfter: Duration? = null,
    val refreshAfter: Duration? = null,
)
