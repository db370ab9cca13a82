package app.catalogue;

import com.altatix.highlighter.TypeSort;
import com.altatix.highlighter.jvm.ClassName;

import java.util.Collection;
import java.util.Map;

import kotlin.coroutines.Continuation;

/**
 * Looks up the type sorts of classes.
 */
public interface TypeSortLookup {

    /** Resolves the given class names to their type sorts. */
    Object lookupTypeSorts(Collection<ClassName> classNames, Continuation<? super Map<ClassName, ? extends TypeSort>> continuation);

    /** Resolves the given names to per-entry type sorts. */
    Object lookupNestedTypeSorts(Collection<String> nestedClassNames, Continuation<? super Map<String, ? extends Map<String, ? extends TypeSort>>> continuation);
}
