/*
 * Deletes a file or directory tree depth-first, removing children before their parent, because a
 * directory must be empty before File.delete can remove it.
 */
package app.rtc.util;

import java.io.File;

public final class FileUtils {
    private FileUtils() {}

    /** Deletes a file or a directory tree; true when nothing is left. */
    public static boolean deleteRecursively(File file) {
        if (file == null || !file.exists()) return true;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteRecursively(child);
        }
        return file.delete();
    }
}
