package app.catalogue

import com.altatix.languageserver.SemanticToken
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals

class SemanticTokensProviderTest {
    @Test
    fun `legend in order of first use, modifier bits up to 32, relative positions`() {
        val many = List(33) { "m$it" }
        val tokens = SemanticTokensProvider.encode(
            listOf(
                SemanticToken(0, 1, 3, "keyword", emptyList()),
                SemanticToken(0, 4, 1, "variable", listOf("readonly", "static")),
                SemanticToken(2, 1, 5, "keyword", listOf("static")),
                SemanticToken(3, 0, 1, "variable", many),
            ),
        )
        assertEquals(listOf("keyword", "variable"), tokens.tokenTypes)
        assertEquals(listOf("readonly", "static") + many, tokens.tokenModifiers)
        // m29 takes bit 31; m30, m31 and m32 are past the 32-bit set.
        val last = (2 until 32).fold(0) { mask, bit -> mask or (1 shl bit) }
        // Positions are deltas: the start from the previous start on the same line only.
        assertEquals(listOf(0, 1, 3, 0, 0, 0, 3, 1, 1, 3, 2, 1, 5, 0, 2, 1, 0, 1, 1, last), tokens.data)
    }
}
