package com.altatix.cache

import java.time.Duration

/** How a disk store keeps its entries: each is ignored once older than [expireAfter]. */
data class DiskPolicy(val expireAfter: Duration)
