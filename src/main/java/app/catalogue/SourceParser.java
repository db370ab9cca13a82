package app.catalogue;

import com.altatix.sourceparser.Language;

import java.nio.file.Path;

import kotlin.coroutines.Continuation;

/**
 * Parses a source file into a {@link ModuleSummary}.
 */
public interface SourceParser {

    /** Parses the file at the given path, in the given language if one is set. */
    Object parse(Path path, Language language, Continuation<? super ModuleSummary> continuation);

    /** Parses the file at the given path, its language guessed from the file name. */
    default Object parse(Path path, Continuation<? super ModuleSummary> continuation) {
        return parseWithDefaults(this, path, null, continuation, 2, null);
    }

    /** Calls {@link #parse} with a null language when bit 2 of the mask is set. */
    static Object parseWithDefaults(SourceParser parser, Path path, Language language, Continuation continuation, int mask, Object superMarker) {
        // Any non-null marker throws before the mask is read.
        if (superMarker != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: of");
        }
        // A set bit 2 drops any passed language. Mask 3 gives null, while mask 1 keeps the
        // caller's value.
        if ((mask & 2) != 0) {
            language = null;
        }
        return parser.parse(path, language, continuation);
    }
}
