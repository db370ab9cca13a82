/*
 * Answers type-sort queries by opening class files through a source that each subclass provides
 * and passing each stream to ClassSortDetector. Both public lookups return an empty map on empty
 * input without opening a source. Otherwise they hand the work to a companion helper inside one
 * withClassSource call, so every class read during a query goes through the same open source.
 */
package app.catalogue

import com.altatix.highlighter.TypeSort
import com.altatix.highlighter.jvm.ClassName

/**
 * A [TypeSortLookup] backed by a [ClassFileSource] that subclasses supply through
 * [withClassSource]. The lookups open class files from that source and detect
 * their sort.
 */
abstract class AbstractTypeSortSource : TypeSortLookup {

    override suspend fun lookupTypeSorts(classNames: Collection<ClassName>): Map<ClassName, TypeSort> {
        if (classNames.isEmpty()) return emptyMap()
        return withClassSource { source -> loadTypeSorts(classNames, source) }
    }

    override suspend fun lookupNestedTypeSorts(packages: Collection<String>): Map<String, Map<String, TypeSort>> {
        if (packages.isEmpty()) return emptyMap()
        return withClassSource { source -> loadPackageTypeSorts(packages, source) }
    }

    /** Run [block] against an open [ClassFileSource]. */
    protected abstract suspend fun <T> withClassSource(block: (source: ClassFileSource) -> T): T

    companion object {

        private fun loadTypeSorts(
            classNames: Collection<ClassName>,
            source: ClassFileSource
        ): Map<ClassName, TypeSort> {
            val result = HashMap<ClassName, TypeSort>()
            for (className in classNames) {
                // A missing class stream gives null and the class is skipped. The use call closes
                // the stream even if detection throws.
                val sort = source.openClassStream(className)?.use { stream ->
                    ClassSortDetector.sortOf(stream)
                }
                // Classes whose sort resolves to null are left out of the map rather than mapped
                // to a default.
                if (sort != null) result[className] = sort
            }

            return result
        }

        private fun loadPackageTypeSorts(
            packages: Collection<String>,
            source: ClassFileSource
        ): Map<String, Map<String, TypeSort>> {
            val result = HashMap<String, Map<String, TypeSort>>()
            // Duplicate package paths are collapsed, so each package is listed and read only once.
            for (packagePath in packages.toSet()) {
                val nested = HashMap<String, TypeSort>()
                for (className in source.findClassNames(packagePath)) {
                    // Nested and inner classes are skipped.
                    if ('$' in className) continue

                    // The simple names from findClassNames are joined back with the package path
                    // to form the ClassName to open.
                    val sort = source.openClassStream(ClassName(packagePath, className))?.use { stream ->
                        ClassSortDetector.sortOf(stream)
                    }
                    if (sort != null) nested[className] = sort
                }

                // A package with no detected top-level class is omitted rather than mapped to an
                // empty map.
                if (nested.isNotEmpty()) result[packagePath] = nested
            }

            return result
        }
    }
}
