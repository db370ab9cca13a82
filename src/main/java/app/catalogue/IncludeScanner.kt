/*
 * Turns a set of imported names into a table of C/C++ type sorts by crawling header files.
 * Blocking work, such as resolving header paths and sniffing a file's language, runs on the IO
 * dispatcher through runInterruptible. The headers in each batch are parsed concurrently within
 * one coroutineScope. Each parsed batch adds its type sorts to a shared collector and its imports
 * to the queue for later rounds.
 */
package app.catalogue

import com.altatix.codeindexer.model.ImportedName
import com.altatix.highlighter.LanguageGroup
import com.altatix.highlighter.c.HeaderPaths
import com.altatix.sourceparser.Language
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runInterruptible

/**
 * C/C++ type-sort resolver. Maps each imported name to its header, parses that header and
 * records the type sorts it declares, then follows the header's own imports breadth-first,
 * in batches and up to a file cap. Empty when there are no names to resolve or the header
 * paths have neither includes nor frameworks.
 */
class IncludeScanner(
  private val headerResolver: CompileDbHeaderResolver,
  private val parser: SourceParser,
) : LanguageGroupProvider {

  /**
   * requireNotNull throws during construction if no group is registered for the C language id.
   */
  private val group: LanguageGroup =
    requireNotNull(LanguageGroup.findByLanguage(Language.C.id))

  override fun getLanguageGroup(): LanguageGroup = group

  override suspend fun resolve(names: List<ImportedName>): TypeSortTable = coroutineScope {
    // Only distinct, non-empty qualifiers start the crawl; for example, ["a.h", "", "a.h"] gives
    // one seed.
    val seeds = names.map { it.qualifier }.filter { it.isNotEmpty() }.distinct()
    if (seeds.isEmpty()) return@coroutineScope TypeSortTable.empty
    val paths = headerResolver.loadHeaderPaths()
    if (paths.includes.isEmpty() && paths.frameworks.isEmpty()) return@coroutineScope TypeSortTable.empty

    val queue = ArrayDeque<Path>()
    queue.addAll(runInterruptible(Dispatchers.IO) { resolveNames(seeds, paths) })
    val seen = HashSet<Path>()
    val builder = TypeSortCollector()
    // The cap counts every unique path taken from the queue, including paths whose parse returns
    // null.
    while (queue.isNotEmpty() && seen.size < MAX_FILES) {
      val batch = ArrayList<Path>(BATCH)
      while (queue.isNotEmpty() && batch.size < BATCH && seen.size < MAX_FILES) {
        // Normalizing to absolute form lets one header, reached through different relative
        // spellings, be parsed only once.
        val p = queue.removeFirst().toAbsolutePath().normalize()
        if (seen.add(p)) batch.add(p)
      }
      // An empty batch means the queue held only already-seen paths or the cap was reached.
      if (batch.isEmpty()) break
      val parsed = batch.map { p ->
        async {
          val lang = runInterruptible(Dispatchers.IO) { detectLanguage(p) }
          p to parser.parse(p, lang)
        }
      }.awaitAll()
      val edges = ArrayList<Pair<Path, String>>()
      for ((p, pf) in parsed) {
        // A null parse adds no type sorts and no imports, but its path still counts toward the
        // cap.
        if (pf == null) continue
        builder.addAll(pf.typeSorts)
        // Each import stays paired with its including file, so resolveHeader can resolve it
        // relative to that file.
        for (im in pf.imports) edges += p to im.module
      }
      if (edges.isNotEmpty() && seen.size < MAX_FILES) {
        queue.addAll(runInterruptible(Dispatchers.IO) { resolvePairs(edges, paths) })
      }
    }
    builder.build()
  }

  private fun detectLanguage(path: Path): Language {
    val name = path.fileName.toString()
    // A name without an extension, such as "vector", is treated as C++.
    if ('.' !in name) return Language.CPP
    // readHead is passed as a lambda rather than called here, and C is used when fromFileName
    // returns null.
    return Language.fromFileName(name) { readHead(path) } ?: Language.C
  }

  private fun readHead(path: Path): String =
    try {
      Files.newInputStream(path).use { input ->
        val buf = ByteArray(4096)
        val n = input.read(buf)
        // A single read may return fewer than 4096 bytes; an empty or unreadable file yields "".
        if (n <= 0) "" else String(buf, 0, n, Charsets.UTF_8)
      }
    } catch (e: IOException) {
      ""
    }

  private fun resolveNames(names: List<String>, paths: HeaderPaths): List<Path> =
    names.mapNotNull { headerResolver.resolveHeader(paths, it) }

  private fun resolvePairs(pairs: List<Pair<Path, String>>, paths: HeaderPaths): List<Path> =
    pairs.mapNotNull { (file, ref) -> headerResolver.resolveHeader(paths, ref, file) }

  companion object {
    private const val MAX_FILES = 300
    private const val BATCH = 16
  }
}
