/*
 * Checks PythonEnvResolver on a venv whose interpreter lives in venv/bin and whose pyvenv.cfg
 * names another install's bin as home. findPythonHomes is expected to return that install's
 * lib/python3.11 first and the interpreter after it.
 */
package app.catalogue

import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import kotlin.test.assertEquals

class PythonEnvResolverTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `a venv interpreter in bin resolves the stdlib its pyvenv cfg points at`() {
        val stdlib = Files.createDirectories(dir.resolve("python/lib/python3.11"))
        Files.writeString(stdlib.resolve("os.py"), "")
        Files.createDirectories(dir.resolve("venv/bin"))
        Files.writeString(dir.resolve("venv/pyvenv.cfg"), "home = ${dir.resolve("python/bin")}")
        val interpreter = dir.resolve("venv/bin/python3.11")
        // The first lambda supplies the interpreter paths and the second supplies none.
        val homes = runBlocking { PythonEnvResolver({ listOf(interpreter) }, { emptyList() }).findPythonHomes() }
        assertEquals(listOf(stdlib, interpreter), homes)
    }
}
