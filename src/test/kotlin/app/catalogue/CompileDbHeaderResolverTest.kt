/*
 * Checks that CompileDbHeaderResolver.fromCompileCommands reads header search directories from a
 * compile database in both its "arguments" form and its shell-string "command" form, resolving
 * them against each entry's "directory". A database path that does not exist is passed as well and
 * adds nothing.
 */
package app.catalogue

import com.altatix.highlighter.c.HeaderPaths
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import kotlin.test.assertEquals

class CompileDbHeaderResolverTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `include and framework dirs of arguments and shell-quoted commands`() {
        // Every directory named in the database is created except "missing", and that one is
        // expected to be dropped.
        for (name in listOf("args", "sys", "dir with space", "joined", "rel", "fw", "quoted")) Files.createDirectories(dir.resolve(name))
        val db = Files.writeString(
            dir.resolve("compile_commands.json"),
            """
            [
              {"directory": "$dir", "arguments": ["cc", "-Iargs", "-isystem", "sys", "-I", "missing", "-c", "a.c"]},
              {"directory": "$dir", "command": "CC=gcc gcc -I \"dir with space\" -Ijoined -iquote rel -Ffw -I'quoted' -c $dir/b.c"}
            ]
            """,
        )
        val paths = CompileDbHeaderResolver.fromCompileCommands(listOf(db, dir.resolve("absent.json")))
        // The expected include directories come from -I, -isystem and -iquote, written joined or
        // separate, quoted or not, in the order they appear. -F yields a framework directory, and
        // the leading CC=gcc assignment does not disturb the parse.
        assertEquals(
            HeaderPaths(listOf("args", "sys", "dir with space", "joined", "rel", "quoted").map(dir::resolve), listOf(dir.resolve("fw"))),
            paths,
        )
    }
}
