package app.catalogue

import java.util.concurrent.ConcurrentHashMap

/** Keeps every cache of the catalogue by name, so that the host can list and clear them. */
class ProviderRegistry {
    private val byName = ConcurrentHashMap<String, CacheProvider>()

    /** The registered caches by name. */
    val providers: Map<String, CacheProvider> get() = byName

    fun register(name: String, provider: CacheProvider) {
        byName[name] = provider
    }
}
