/*
 * Stand-in for the lansatec SDK's file helper (cn.lansatec.libproject.util), which can't be had here.
 */
package cn.lansatec.libproject.util;

import java.io.File;

public class FileUtil {
    /** Makes the folder and its parents; true when it is there afterwards. */
    public static boolean mkDir(String path) {
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }
}
