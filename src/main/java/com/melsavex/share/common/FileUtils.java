/*
 * A small file-system helper that makes sure a directory path exists before files are written into
 * it.
 */
package com.melsavex.share.common;

import java.io.File;

public class FileUtils {

    /**
     * Makes the folder, with its parents, when it is missing.
     */
    public static void createFolder(String path) {
        File folder = new File(path);
        if (!folder.exists()) {
            folder.mkdirs();
        }
    }
}
