package app.catalogue

/** Durable storage for cached bytes, supplied by the host. */
interface DiskStore : CacheProvider {
    /** The bytes stored under [namespace] and [key], or null when there are none or they expired. */
    fun read(namespace: String, key: String): ByteArray?

    fun write(namespace: String, key: String, bytes: ByteArray)
}
