/*
 * Interns path strings so each distinct string maps to exactly one Path. Because equals isn't
 * overridden, Paths compare by identity.
 */
package com.nordenia.stencil.lib.ui.gallery3d;

import java.util.HashMap;

/**
 * Identity of a media item, such as "/local/image/<album>/page_0.jpglf": one instance per string.
 */
public class Path {
    private static final HashMap<String, Path> sPaths = new HashMap<String, Path>();

    private final String mPath;

    private Path(String path) {
        mPath = path;
    }

    public static Path fromString(String s) {
        // Locking the map makes lookup and insertion one step, so two threads can't create two
        // instances for the same string.
        synchronized (sPaths) {
            Path path = sPaths.get(s);
            if (path == null) {
                path = new Path(s);
                sPaths.put(s, path);
            }
            return path;
        }
    }

    @Override
    public String toString() {
        return mPath;
    }
}
