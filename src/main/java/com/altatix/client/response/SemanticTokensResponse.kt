package com.altatix.client.response

/**
 * Full semantic tokens in the LSP integer form: five integers a token in [data], indexing the
 * [tokenTypes] legend and a bit set over [tokenModifiers].
 */
data class SemanticTokensResponse(
    val tokenTypes: List<String> = emptyList(),
    val tokenModifiers: List<String> = emptyList(),
    val data: List<Int> = emptyList(),
)
