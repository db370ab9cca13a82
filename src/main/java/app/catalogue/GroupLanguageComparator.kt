/*
 * Orders group responses by the first element of each one's languages, which must be non-empty.
 */
package app.catalogue

import com.altatix.client.response.TypeSortGroupResponse

class GroupLanguageComparator : Comparator<TypeSortGroupResponse> {
    override fun compare(a: TypeSortGroupResponse, b: TypeSortGroupResponse): Int =
        compareValues(a.languages.first(), b.languages.first())
}
