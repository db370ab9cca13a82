package app.catalogue

import com.altatix.highlighter.TypeSort
import com.altatix.highlighter.source.ModuleImport

/** A source file's package, the sorts of its types and its imports. */
class ModuleSummary(
    val packageName: String?,
    val typeSorts: Map<String, TypeSort>,
    val imports: List<ModuleImport>,
)
