package com.ibm.rmi.util;

import java.security.PrivilegedAction;

/**
 * Makes LoaderRetrievers. Looking at the classes on the call stack needs a
 * permission, so the factory is made under privilege, by ACCESS_ACTION.
 */
public class LoaderRetrieverFactory {

    public static final PrivilegedAction ACCESS_ACTION = LoaderRetrieverFactory::new;

    /**
     * RETAIN_CLASS_REFERENCE is needed for getDeclaringClass in the walk, which would otherwise
     * throw UnsupportedOperationException.
     */
    private final StackWalker walker =
        StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

    /**
     * @param caller the class whose loader is used when no class on the
     *        stack has a user-defined loader
     */
    public LoaderRetriever create(final Class caller) {
        // Frames come innermost first; classes of the bootstrap (null) or platform loader are
        // skipped, and caller's loader is used if every frame is skipped.
        return () -> walker.walk(frames -> frames
            .map(f -> f.getDeclaringClass().getClassLoader())
            .filter(l -> l != null && l != ClassLoader.getPlatformClassLoader())
            .findFirst().orElse(caller.getClassLoader()));
    }
}
