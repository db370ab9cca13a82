package app.catalogue

import com.altatix.codeindexer.model.ImportedName
import com.altatix.codeindexer.model.TypeName
import com.altatix.sourceparser.Language
import org.treesitter.TSLanguage
import org.treesitter.TSNode
import org.treesitter.TSParser
import org.treesitter.TSPoint
import org.treesitter.TSTree

object TypeFileParser {
    class ParsedFile(
        val pkg: String?,
        val types: List<TypeName>,
        val imports: List<ImportedName>,
        val hasError: Boolean,
    )

    fun parse(language: Language, source: String): ParsedFile = ParsedFile(null, emptyList(), emptyList(), false)

    /** Parses UTF-8 [bytes] on [language]'s grammar, so node byte ranges index [bytes]. */
    internal fun parseTree(language: TSLanguage, bytes: ByteArray): TSTree {
        val parser = TSParser()
        parser.setLanguage(language)
        return parser.parse(bytes, null, { buffer, offset, _: TSPoint ->
            val count = minOf(buffer.size, bytes.size - offset).coerceAtLeast(0)
            System.arraycopy(bytes, offset, buffer, 0, count)
            count
        }, org.treesitter.TSInputEncoding.TSInputEncodingUTF8)
    }
}
