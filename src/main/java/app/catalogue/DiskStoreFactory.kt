package app.catalogue

import com.altatix.cache.DiskPolicy

/** The host's storage: creates the store [name] at format [version], or null when it has none. */
fun interface DiskStoreFactory {
    fun create(name: String, version: Int, policy: DiskPolicy): DiskStore?
}
