package com.altatix.client.response

/** One language group's type sorts: simple [names] and [qualified] ones. */
data class TypeSortGroupResponse(
    val languages: List<String>,
    val names: TypeSortNamesResponse,
    val qualified: TypeSortNamesResponse,
)
