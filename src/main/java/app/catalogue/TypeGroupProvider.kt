/*
 * Declares a suspend loader of type sort tables keyed by language group, and a flow over the
 * loaded entries.
 */
package app.catalogue

import com.altatix.highlighter.LanguageGroup
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

interface TypeGroupProvider {

    suspend fun loadTypeGroups(): Map<LanguageGroup, TypeSortTable>

    /**
     * The flow is cold, so each collection calls loadTypeGroups again before emitting.
     */
    fun typeGroupFlow(): Flow<Pair<LanguageGroup, TypeSortTable>> = flow {
        for ((group, table) in loadTypeGroups()) {
            emit(group to table)
        }
    }
}
