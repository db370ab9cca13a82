/*
 * Tests ResultCache with a clock read from the now field, counted in the same unit as the
 * nanosecond durations of the policies. The load helper returns the key plus a running count of
 * loads, so each value shows which load produced it.
 */
package app.catalogue

import com.altatix.cache.MemoryPolicy
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class ResultCacheTest {
    private var now = 0L
    private val job = Job()
    private val scope = CoroutineScope(Dispatchers.Default + job)
    private val loads = AtomicInteger()

    private fun cache(policy: MemoryPolicy) = ResultCache<String, String>(scope, policy) { now }

    private suspend fun ResultCache<String, String>.load(key: String): String = get(key) { "$key${loads.incrementAndGet()}" }

    @Test
    fun `least recently used is evicted first`() = runBlocking {
        // Trace: a1 and b2 are loaded, a is read again and becomes the most recent, and c3 evicts
        // b. So a is still a1, and b is reloaded as b4.
        val cache = cache(MemoryPolicy(maxEntries = 2))
        cache.load("a")
        cache.load("b")
        cache.load("a")
        cache.load("c")
        assertEquals("a1", cache.load("a"))
        assertEquals("b4", cache.load("b"))
    }

    @Test
    fun `an entry past expireAfter is a miss`() = runBlocking {
        val cache = cache(MemoryPolicy(maxEntries = 10, expireAfter = Duration.ofNanos(10)))
        cache.load("a")
        now = 9
        assertEquals("a1", cache.load("a"))
        // At an age of 9 the entry is a hit. At exactly 10 it is expired and is loaded again.
        now = 10
        assertEquals("a2", cache.load("a"))
        // getBlocking returns the cached a2 and does not run its loader.
        assertEquals("a2", cache.getBlocking("a") { "blocking" })
    }

    @Test
    fun `an entry past refreshAfter is served while one reload runs`() = runBlocking {
        val cache = cache(MemoryPolicy(maxEntries = 10, refreshAfter = Duration.ofNanos(10)))
        val gate = CompletableDeferred<Unit>()
        cache.get("a") { "old" }
        now = 10
        val reload: suspend () -> String = { gate.await(); "new${loads.incrementAndGet()}" }
        // The stale value is served at once while a single reload waits on gate in the cache's
        // scope. The second get starts no other reload.
        assertEquals("old", cache.get("a", reload))
        assertEquals("old", cache.get("a", reload))
        gate.complete(Unit)
        // Joining the job's children waits for the background reload, so loads is read only after
        // it has finished.
        job.children.toList().joinAll()
        assertEquals(1, loads.get())
        assertEquals("new1", cache.get("a", reload))
    }

    @Test
    fun `concurrent gets share one load and a failed load stores nothing`() = runBlocking {
        val cache = cache(MemoryPolicy(maxEntries = 10))
        val gate = CompletableDeferred<Unit>()
        val gets = List(3) { async(Dispatchers.Default) { cache.get("a") { gate.await(); "a${loads.incrementAndGet()}" } } }
        // The yields give all three gets time to reach the cache before the gate opens.
        repeat(100) { yield() }
        gate.complete(Unit)
        assertEquals(listOf("a1", "a1", "a1"), gets.awaitAll())

        assertFailsWith<IllegalStateException> { cache.get("b") { error("no b") } }
        // The failed load stored nothing and did not increment loads, so this load is the second
        // one and gives b2.
        assertEquals("b2", cache.load("b"))
    }
}
