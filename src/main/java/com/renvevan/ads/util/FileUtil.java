package com.renvevan.ads.util;

import java.io.File;

public class FileUtil {

    /**
     * Returns the folder at path, made when missing.
     */
    public static File createFolder(String path) {
        File folder = new File(path);
        createOrExistsDir(folder);
        return folder;
    }

    /**
     * True when the folder exists or was made.
     */
    public static boolean createOrExistsDir(File file) {
        return file.exists() ? file.isDirectory() : file.mkdirs();
    }

    public static void deleteDirectory(String path) {
        deleteDir(new File(path));
    }

    /**
     * Deletes a file, or a folder with its contents.
     */
    public static boolean deleteDir(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDir(child);
            }
        }
        return file.delete();
    }
}
