/*
 * Builds type-sort responses for one origin, removing any name or alias already declared for the
 * same language group by an origin earlier in TypeSortOrigin's declaration order, and passes
 * semantic token requests straight to the client. Both type-sort paths first load the groups of
 * those earlier origins, then pass each group of the requested origin through buildGroupResponse,
 * which filters it and returns null when nothing is left. The suspend path loads every group at
 * once and sorts the result by first language. The flow path emits groups in the order the
 * provider produces them.
 */
package app.catalogue

import com.altatix.client.response.SemanticTokensResponse
import com.altatix.client.response.TypeSortGroupResponse
import com.altatix.client.response.TypeSortNamesResponse
import com.altatix.client.response.TypeSortsResponse
import com.altatix.highlighter.LanguageGroup
import com.altatix.highlighter.TypeSort
import com.altatix.highlighter.TypeSortOrigin
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * A [SemanticTokenSource] that implements type sort requests, based on a [TypeGroupProvider] per
 * [TypeSortOrigin], and implements semantic token requests by forwarding to a
 * [SemanticTokensService].
 */
class CompositeTypeSortSource(
    private val sourcesByOrigin: Map<TypeSortOrigin, TypeGroupProvider>,
    private val semanticClient: SemanticTokensService
) : SemanticTokenSource {
    override suspend fun getTypeSorts(origin: TypeSortOrigin): TypeSortsResponse {
        // An origin with no provider, or a provider returning null groups, yields an empty
        // response rather than an error.
        val source = sourcesByOrigin[origin] ?: return TypeSortsResponse(emptyList())
        val groups = source.loadTypeGroups() ?: return TypeSortsResponse(emptyList())
        val precedingGroups = collectPrecedingGroups(origin)

        val groupResponses = groups.map { (group, names) ->
            buildGroupResponse(group, names, precedingGroups)
        }.filterNotNull()

        return TypeSortsResponse(groupResponses.sortedWith(GroupLanguageComparator()))
    }

    override fun getTypeSortGroups(origin: TypeSortOrigin): Flow<TypeSortGroupResponse> = flow {
        // Without a provider the flow completes without emitting anything.
        val source = sourcesByOrigin[origin] ?: return@flow
        val precedingGroups = collectPrecedingGroups(origin)

        source.typeGroupFlow().collect { (group, names) ->
            val response = buildGroupResponse(group, names, precedingGroups)
            if (response != null) emit(response)
        }
    }

    override suspend fun getSemanticTokens(text: String): SemanticTokensResponse {
        return semanticClient.fullTokens(text)
    }

    private suspend fun collectPrecedingGroups(origin: TypeSortOrigin): List<Map<LanguageGroup, TypeSortTable>> {
        // Enum comparison follows declaration order, so for the first entry this list is empty and
        // nothing is filtered as a duplicate.
        val origins = TypeSortOrigin.entries.filter { it < origin }
        // Earlier origins with no provider or null groups are skipped.
        return origins.mapNotNull { sourcesByOrigin[it]?.loadTypeGroups() }
    }

    private fun buildGroupResponse(
        group: LanguageGroup,
        names: TypeSortTable,
        preceding: List<Map<LanguageGroup, TypeSortTable>>
    ): TypeSortGroupResponse? {
        val byName = names
            .byName
            .filterNot { (name, typeSort) ->
                // Remove PLAIN and duplicate type declarations
                typeSort == TypeSort.PLAIN || preceding.any { it[group]?.byName?.containsKey(name) == true }
            }
        // Aliases are filtered only as duplicates, but PLAIN aliases still disappear because
        // toNamesResponse collects only INTERFACE, ENUM and OBJECT.
        val qualified = names
            .byAlias
            .filterNot { (path, _) ->
                preceding.any { it[group]?.byAlias?.containsKey(path) == true }
            }

        val result = TypeSortGroupResponse(
            group.languages,
            names = byName.toNamesResponse(),
            qualified = qualified.toNamesResponse()
        )

        // A group whose names and aliases are both empty after filtering becomes null, so callers
        // drop it.
        return result.takeUnless { result.names.hasNoNames() && result.qualified.hasNoNames() }
    }

    private fun Map<String, TypeSort>.toNamesResponse() = TypeSortNamesResponse(
        interfaces = namesOfSort(TypeSort.INTERFACE),
        enums = namesOfSort(TypeSort.ENUM),
        objects = namesOfSort(TypeSort.OBJECT)
    )

    private fun TypeSortNamesResponse.hasNoNames() = interfaces.isEmpty() && enums.isEmpty() && objects.isEmpty()

    /**
     * Keys come back sorted, so the output order does not depend on map order.
     */
    private fun Map<String, TypeSort>.namesOfSort(typeSort: TypeSort) =
        filter { it.value == typeSort }.keys.sorted()
}
