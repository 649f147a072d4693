/*
 * Extracts a zip archive into a folder: each file entry is written below the folder at its entry
 * path, and directory entries become folders.
 */
package com.talvetro.ad.video.housead.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtil {

    /**
     * Unpacks every entry of the zip under folderPath, keeping the entries' folders.
     */
    public static void upZipFile(File zipFile, String folderPath) throws IOException {
        File folder = new File(folderPath);
        // The ZipFile stays open for the whole loop because each entry's stream is read from it,
        // and the finally block closes it even when a write throws.
        ZipFile zf = new ZipFile(zipFile);
        try {
            for (Enumeration<? extends ZipEntry> entries = zf.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = entries.nextElement();
                // The entry name is resolved against the folder, so "img/a.png" becomes
                // folderPath/img/a.png.
                File out = new File(folder, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // A file entry may come without a directory entry of its own, so its parent
                // folders are made first.
                out.getParentFile().mkdirs();
                Utils.copyStream(zf.getInputStream(entry), new FileOutputStream(out));
            }
        } finally {
            zf.close();
        }
    }
}
