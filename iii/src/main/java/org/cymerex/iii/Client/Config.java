package org.cymerex.iii.Client;

public class Config {

    // The folder that holds user.db and right.cache
    private static String rightCacheDirPath = null;

    public static void setRightCacheSubDirPath(String path) {
        rightCacheDirPath = path;
    }

    public static String RightCacheDirPath() {
        return rightCacheDirPath;
    }
}
