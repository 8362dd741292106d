package com.nordenia.stencil.lib.ui.presentations;

import android.system.ErrnoException;
import android.system.OsConstants;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Os.symlink and Os.readlink on the host's file system, as on a device (Robolectric's own Linux
 * shadow lacks them: symlink does nothing and readlink answers null). Presentations keep their
 * items' files as symbolic links.
 */
@Implements(className = "libcore.io.Linux", minSdk = 26, isInAndroidSdk = false)
public class ShadowLinuxLinks extends ShadowLinux {

    @Implementation
    protected void symlink(String oldPath, String newPath) throws ErrnoException {
        try {
            Files.createSymbolicLink(Paths.get(newPath), Paths.get(oldPath));
        } catch (IOException e) {
            throw new ErrnoException("symlink", OsConstants.EEXIST);
        }
    }

    @Implementation
    protected String readlink(String path) throws ErrnoException {
        try {
            return Files.readSymbolicLink(Paths.get(path)).toString();
        } catch (IOException e) {
            throw new ErrnoException("readlink", OsConstants.ENOENT);
        }
    }
}
