/*
 * Extracts zip packages into a folder and later removes extracted folders again. unpackFile walks
 * every entry, checks that its canonical path stays inside the target folder, then creates
 * directories or copies file contents in 8 KB chunks. Any I/O error, including an entry that
 * resolves outside the folder, stops the walk and is logged but not rethrown, so files written
 * before the error stay on disk. removeUnpacked deletes both folder names a package may have
 * produced, working depth first.
 */
package com.nordenia.stencil.lib.core.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Unpacks ".ziplf" packages (zip archives) next to themselves: "x.ziplf" into "x_zip".
 */
public class PackUtils {

    private static final Logger LOG = LoggerFactory.getLogger(PackUtils.class);

    private PackUtils() {
    }

    public static void unpackFile(String packetPath) {
        // replace swaps every occurrence, so "/d/p.ziplf" unpacks into "/d/p_zip".
        unpackFile(packetPath, new File(packetPath.replace(".ziplf", "_zip")));
    }

    public static void unpackFile(String packetPath, File folder) {
        ZipFile zip = null;
        try {
            zip = new ZipFile(packetPath);
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File target = new File(folder, entry.getName());
                String base = folder.getCanonicalPath();
                String path = target.getCanonicalPath();
                // Appending the separator keeps a sibling such as "/d/p_zip2" from passing as
                // inside "/d/p_zip"; an entry "../x" resolves to "/d/x" and aborts the unpack.
                if (!path.equals(base) && !path.startsWith(base + File.separator)) {
                    throw new IOException("entry " + entry.getName() + " lies outside " + base);
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // Parent folders are created here because a file entry can arrive before its
                // directory entry, or without one.
                target.getParentFile().mkdirs();
                InputStream in = zip.getInputStream(entry);
                OutputStream out = new FileOutputStream(target);
                try {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                } finally {
                    out.close();
                    in.close();
                }
            }
        } catch (IOException e) {
            // Failures are only logged; callers get no exception or return value that would reveal
            // a partial unpack.
            LOG.error("unpack " + packetPath + " failed", e);
        } finally {
            try {
                if (zip != null) zip.close();
            } catch (IOException e) {
                LOG.error("close " + packetPath, e);
            }
        }
    }

    /**
     * Deletes the folders a package was unpacked into.
     */
    public static void removeUnpacked(String packetPath) {
        delete(new File(packetPath.replace(".ziplf", "_zip")));
        delete(new File(packetPath.replace(".ziplf", "_zip_single")));
    }

    /**
     * Children are deleted first because File.delete cannot remove a non-empty directory;
     * listFiles returns null for a plain file or a missing path, which ends the recursion.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
