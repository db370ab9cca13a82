package app.catalogue;

import com.altatix.codeindexer.model.ImportedName;
import com.altatix.highlighter.LanguageGroup;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.coroutines.Continuation;

/**
 * Resolves the imported names of a language group into a {@link TypeSortTable}.
 */
public interface LanguageGroupProvider {

    /** The language group this provider serves. */
    LanguageGroup getLanguageGroup();

    /** The names known to this provider; by default none. */
    default Object getNames(Continuation<? super List<String>> continuation) {
        // Goes through the static helper so overriding implementations can still call the default
        // body.
        return emptyNames(this, continuation);
    }

    /** Default body of {@link #getNames}: an empty list. */
    static Object emptyNames(LanguageGroupProvider provider, Continuation<? super List<String>> continuation) {
        // Returned directly, so the call completes without suspending and the continuation is
        // never used.
        return CollectionsKt.emptyList();
    }

    /** Resolves the names a file imports to their type-sort table. */
    Object resolve(List<ImportedName> names, Continuation<? super TypeSortTable> continuation);
}
