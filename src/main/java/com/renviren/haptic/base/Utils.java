/*
 * validatePath checks null and the suffix before touching the disk. The suffix match is
 * case-sensitive, and a directory fails isFile.
 */
package com.renviren.haptic.base;

import java.io.File;

public class Utils {

    /**
     * True when path names an existing file whose name ends with suffix.
     */
    public static boolean validatePath(String path, String suffix) {
        return path != null && path.endsWith(suffix) && new File(path).isFile();
    }
}
