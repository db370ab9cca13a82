package app.catalogue

import com.altatix.sourceparser.Language
import org.treesitter.TSNode
import org.treesitter.TreeSitterBash

/** Parses shell command lines on the tree-sitter Bash grammar. */
internal object BashParser {
    fun parse(languageId: String, text: String): BashSyntaxTree {
        require(languageId == Language.BASH.id) { "Not a shell language: $languageId" }
        val bytes = text.toByteArray(Charsets.UTF_8)
        return BashSyntaxTree(TypeFileParser.parseTree(TreeSitterBash(), bytes).rootNode, bytes)
    }
}

internal class BashSyntaxTree(private val root: TSNode, private val bytes: ByteArray) {
    fun root(): BashSyntaxNode = BashSyntaxNode(root)

    /** The source text of [node], sliced from the UTF-8 bytes by its byte range. */
    fun text(node: BashSyntaxNode): String = node.node.textIn(bytes)
}

internal class BashSyntaxNode(val node: TSNode) {
    fun type(): String = node.type

    /** The named children. */
    fun children(): List<BashSyntaxNode> = node.namedChildren().map(::BashSyntaxNode)

    /** This node and its descendants, in document order. */
    fun nodes(): Sequence<BashSyntaxNode> = sequence {
        yield(this@BashSyntaxNode)
        for (index in 0 until node.childCount) yieldAll(BashSyntaxNode(node.getChild(index)).nodes())
    }
}
