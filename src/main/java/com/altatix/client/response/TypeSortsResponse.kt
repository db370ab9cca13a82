package com.altatix.client.response

/** The type sorts of one origin, a group a language group. */
data class TypeSortsResponse(val groups: List<TypeSortGroupResponse>)
