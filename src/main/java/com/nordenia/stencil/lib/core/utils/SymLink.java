package com.nordenia.stencil.lib.core.utils;

import android.content.Context;
import android.system.ErrnoException;
import android.system.Os;

import java.io.File;

/**
 * Named symbolic links to downloaded files, kept in the app's "symlinks" folder.
 */
public class SymLink {

    private final File folder;

    public SymLink(Context context) {
        folder = new File(context.getFilesDir(), "symlinks");
    }

    public boolean createSymLink(String path, String name) {
        if (path == null || !new File(path).exists()) return false;
        folder.mkdirs();
        File link = new File(folder, name);
        link.delete();
        try {
            Os.symlink(path, link.getAbsolutePath());
            return true;
        } catch (ErrnoException e) {
            return false;
        }
    }

    /**
     * The file a link points at, or "" when there is no such link.
     */
    public String getPath(String name) {
        File link = new File(folder, name);
        try {
            return Os.readlink(link.getAbsolutePath());
        } catch (ErrnoException e) {
            return "";
        }
    }
}
