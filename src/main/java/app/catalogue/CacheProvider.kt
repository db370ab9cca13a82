package app.catalogue

/** A cache that the host can clear through the [ProviderRegistry]. */
interface CacheProvider {
    fun clear()
}
