/*
 * Turns download URLs into local storage paths, splits file names into base name and extension,
 * and deletes files or folders recursively. The path helpers keep the text after the last '/' and
 * prefix it with a configured root directory. A null argument yields null.
 */
package com.talvetro.ad.video.housead.utils;

import com.talvetro.ad.video.housead.HouseAdVideoConfig;

import java.io.File;

public class AdUtil {

    private static final String TAG = "HouseAd_AdUtil";

    /**
     * Example: type "img" and URL ending "a/b/c.png" give the HTML root plus "img/c.png".
     */
    public static String getFilePath(String pFileType, String pUrl) {
        String path = null;
        if (pUrl != null) {
            path = HouseAdVideoConfig.AD_HTML_ROOT_PATH
                    + pFileType + "/"
                    + pUrl.substring(pUrl.lastIndexOf("/") + 1);
        }
        return path;
    }

    public static String getPackagePath(String pUrl) {
        String path = null;
        if (pUrl != null) {
            // A URL without '/' gives lastIndexOf -1, so the whole string becomes the file name.
            path = HouseAdVideoConfig.AD_APK_ROOT_PATH
                    + pUrl.substring(pUrl.lastIndexOf("/") + 1);
        }
        return path;
    }

    public static String getFileFormat(String pFilePath) {

        String format = null;
        if (pFilePath != null) {
            // Example: "a.b.mp4" gives "mp4"; a path without '.' returns the whole path.
            format = pFilePath.substring(pFilePath.lastIndexOf(".") + 1);
        }

        return format;
    }

    public static String getFileName(String pFilePath) {
        String name = null;
        if (pFilePath != null) {
            // A path without '.' makes the end index -1, which throws
            // StringIndexOutOfBoundsException.
            name = pFilePath.substring(0, pFilePath.lastIndexOf("."));
        }
        return name;
    }

    public static String getFileNameByUrl(String pFilePath) {
        String name = null;
        if (pFilePath != null) {
            // Example: "a/b/c.mp4" gives "c".
            name = pFilePath.substring(pFilePath.lastIndexOf("/") + 1,
                    pFilePath.lastIndexOf("."));
        }
        return name;
    }

    // delete file
    public static void delete(File file) {
        // file must not be null.
        if (file.isFile()) {
            try {
                file.delete();
            } catch (Exception pE) {
                pE.printStackTrace();
            }
            return;
        }
        if (file.isDirectory()) {
            try {
                File[] children = file.listFiles();
                // empty folder
                if (children == null || children.length == 0) {
                    file.delete();
                } else {
                    // Children are removed first because File.delete fails on a non-empty
                    // directory.
                    for (int i = 0; i < children.length; i++) {
                        delete(children[i]);
                    }
                    file.delete();
                }
            } catch (Exception pE) {
                pE.printStackTrace();
            }
        }
    }

}
