package app.catalogue

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers

/** Where parse work runs: on [Dispatchers.Default], a few files at a time. */
internal object SourceParsing {
    private val context = Dispatchers.Default.limitedParallelism(
        maxOf(1, Runtime.getRuntime().availableProcessors() - 1),
    )

    fun context(): CoroutineContext = context
}
