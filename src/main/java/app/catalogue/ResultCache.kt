package app.catalogue

import com.altatix.cache.MemoryPolicy
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * A memory cache of loaded values under [policy]: at most `maxEntries`, the least recently used
 * evicted first; an entry older than `expireAfter` is a miss; an entry older than `refreshAfter`
 * is served as it is while one reload runs in [scope] and then replaces it. Concurrent [get]s of
 * one key share one load, and a load that throws stores nothing.
 *
 * @param ticker time in nanoseconds; null uses [System.nanoTime].
 */
class ResultCache<K : Any, V>(
    private val scope: CoroutineScope,
    private val policy: MemoryPolicy,
    ticker: (() -> Long)? = null,
) : CacheProvider {
    private val ticker: () -> Long = ticker ?: System::nanoTime

    private class Entry<V>(val value: V, val loadedAt: Long)

    // Access order, so iteration starts at the least recently used entry.
    private val entries = LinkedHashMap<K, Entry<V>>(16, 0.75f, true)
    private val loads = HashMap<K, CompletableDeferred<V>>()
    private val refreshing = HashSet<K>()
    private val lock = Any()

    /** The value of [key], loaded by [loader] on a miss. */
    suspend fun get(key: K, loader: suspend () -> V): V {
        val load = CompletableDeferred<V>()
        val shared = synchronized(lock) {
            val hit = lookup(key, loader)
            if (hit != null) return hit.value
            loads.putIfAbsent(key, load)
        }
        if (shared != null) return shared.await()
        try {
            val value = loader()
            synchronized(lock) {
                store(key, value)
                loads.remove(key)
            }
            load.complete(value)
            return value
        } catch (e: Throwable) {
            synchronized(lock) { loads.remove(key) }
            load.completeExceptionally(e)
            throw e
        }
    }

    /** The value of [key], loaded by [loader] in this thread on a miss. */
    fun getBlocking(key: K, loader: () -> V): V {
        synchronized(lock) { lookup(key) { loader() } }?.let { return it.value }
        val value = loader()
        synchronized(lock) { store(key, value) }
        return value
    }

    override fun clear() {
        synchronized(lock) { entries.clear() }
    }

    /** A live entry of [key], starting its reload with [loader] when it is due; under [lock]. */
    private fun lookup(key: K, loader: suspend () -> V): Entry<V>? {
        val entry = entries[key] ?: return null
        val age = ticker() - entry.loadedAt
        if (policy.expireAfter != null && age >= policy.expireAfter.toNanos()) {
            entries.remove(key)
            return null
        }
        if (policy.refreshAfter != null && age >= policy.refreshAfter.toNanos() && refreshing.add(key)) {
            scope.launch {
                try {
                    val value = loader()
                    synchronized(lock) { store(key, value) }
                } catch (_: Exception) {
                    // A failed reload keeps the stale value until the next one.
                } finally {
                    synchronized(lock) { refreshing.remove(key) }
                }
            }
        }
        return entry
    }

    /** Stores [value] and evicts the least recently used entries past the limit; under [lock]. */
    private fun store(key: K, value: V) {
        entries[key] = Entry(value, ticker())
        val iterator = entries.entries.iterator()
        while (entries.size > policy.maxEntries && iterator.hasNext()) {
            iterator.next()
            iterator.remove()
        }
    }
}
