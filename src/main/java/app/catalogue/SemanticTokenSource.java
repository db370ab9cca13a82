package app.catalogue;

import com.altatix.client.response.SemanticTokensResponse;
import com.altatix.client.response.TypeSortGroupResponse;
import com.altatix.client.response.TypeSortsResponse;
import com.altatix.highlighter.TypeSortOrigin;

import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Source of type sorts and semantic tokens.
 */
public interface SemanticTokenSource {

    /** Every registered type sort for the given origin. */
    Object getTypeSorts(TypeSortOrigin typeSortOrigin, Continuation<? super TypeSortsResponse> continuation);

    /** The type-sort groups for the given origin, as a flow. */
    Flow<TypeSortGroupResponse> getTypeSortGroups(TypeSortOrigin typeSortOrigin);

    /** The semantic tokens for the given text; by default an empty response. */
    default Object getSemanticTokens(String text, Continuation<? super SemanticTokensResponse> continuation) {
        // Goes through the static helper so implementations that override this method can still
        // reach the empty default.
        return emptySemanticTokens(this, text, continuation);
    }

    /** Default body of {@link #getSemanticTokens}: a response built from its constructor defaults. */
    static Object emptySemanticTokens(SemanticTokenSource source, String text, Continuation<? super SemanticTokensResponse> continuation) {
        // The text and continuation are never read. The response is returned at once, without
        // suspending, and is the same for any text, including null or empty.
        return new SemanticTokensResponse();
    }
}
