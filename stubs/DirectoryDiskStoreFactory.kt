// Stand-in for the host's disk storage: not part of the library. The host supplies the real
// storage; this one keeps each store in a directory so that the tests and the example can run.
package stubs

import app.catalogue.DiskStore
import app.catalogue.DiskStoreFactory
import com.altatix.cache.DiskPolicy
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest

/** Keeps each store in a directory under [base], named by the store's name and version. */
class DirectoryDiskStoreFactory(private val base: Path) : DiskStoreFactory {
    override fun create(name: String, version: Int, policy: DiskPolicy): DiskStore =
        DirectoryDiskStore(base.resolve(name.replace(Regex("[^A-Za-z0-9]+"), "_") + "-v$version"), policy)

    private class DirectoryDiskStore(private val dir: Path, private val policy: DiskPolicy) : DiskStore {
        /** Namespace and key hashed, so any text makes a safe file name. */
        private fun fileOf(namespace: String, key: String): Path {
            val digest = MessageDigest.getInstance("SHA-256").digest("$namespace\n$key".toByteArray())
            return dir.resolve(digest.joinToString("") { "%02x".format(it) })
        }

        override fun read(namespace: String, key: String): ByteArray? {
            val file = fileOf(namespace, key)
            if (!Files.isRegularFile(file)) return null
            val age = System.currentTimeMillis() - Files.getLastModifiedTime(file).toMillis()
            return if (age > policy.expireAfter.toMillis()) null else Files.readAllBytes(file)
        }

        override fun write(namespace: String, key: String, bytes: ByteArray) {
            Files.createDirectories(dir)
            val temp = Files.createTempFile(dir, "entry", ".tmp")
            Files.write(temp, bytes)
            Files.move(temp, fileOf(namespace, key), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        }

        override fun clear() {
            if (!Files.isDirectory(dir)) return
            Files.walk(dir).use { paths -> paths.sorted(Comparator.reverseOrder()).forEach(Files::delete) }
        }
    }
}
