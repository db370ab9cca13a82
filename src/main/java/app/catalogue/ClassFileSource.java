package app.catalogue;

import com.altatix.highlighter.jvm.ClassName;

import java.io.InputStream;
import java.util.Set;

/**
 * Access to a set of {@code .class} files.
 */
public interface ClassFileSource {

    /** Opens the {@code .class} file for the given class name. */
    InputStream openClassStream(ClassName className);

    /** Lists the class names in the given package. */
    Set<String> findClassNames(String packageName);
}
