package app.catalogue

import com.altatix.highlighter.TypeSort
import com.altatix.highlighter.source.ModuleImport

/** A module's symbol summary and `use` imports. */
class ModuleSummary(
    val crateName: String?,
    val typeSorts: Map<String, TypeSort>,
    val imports: List<ModuleImport>,
)
