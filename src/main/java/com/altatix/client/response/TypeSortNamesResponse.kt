package com.altatix.client.response

/** Type names by sort, each list sorted. */
data class TypeSortNamesResponse(
    val interfaces: List<String>,
    val enums: List<String>,
    val objects: List<String>,
)
