/*
 * Stand-in for the maker's utility framework com.melnelor.bdf.util, which can't be had here.
 */
package com.melnelor.bdf.util.path;

public class PathUtil {

    /**
     * @return the folder part of path, "" when it has none; "/" and "\" both separate
     */
    public static String getFilePath(String path) {
        int pos = lastSeparator(path);
        return pos == -1 ? "" : path.substring(0, pos);
    }

    /**
     * @return the last part of path
     */
    public static String getFileName(String path) {
        return path.substring(lastSeparator(path) + 1);
    }

    private static int lastSeparator(String path) {
        return Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
    }
}
