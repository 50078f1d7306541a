package com.dropbox.sync.android;

import java.io.File;

/**
 * File helpers for the cache folders.
 */
class CoreFileUtil {
    private static final String TAG = CoreFileUtil.class.getName();

    /**
     * Makes sure the folder exists, replacing a plain file of the same name.
     *
     * @throws DbxRuntimeException.System if the folder can't be made.
     */
    static void prepCacheDirectory(File dir) {
        if (dir.isDirectory()) {
            return;
        }
        if (dir.exists() && !dir.delete()) {
            throw CoreLogger.getGlobal().logAndThrow(TAG,
                    new DbxRuntimeException.System("Unable to remove file in place of cache dir: " + dir));
        }
        if (!dir.mkdirs() && !dir.isDirectory()) {
            throw CoreLogger.getGlobal().logAndThrow(TAG,
                    new DbxRuntimeException.System("Unable to create cache dir: " + dir));
        }
    }

    /**
     * Deletes the file, or the folder and everything in it.
     *
     * @return true if nothing is left at that path.
     */
    static boolean recursiveDelete(File f) {
        File[] children = f.isDirectory() ? f.listFiles() : null;
        if (null != children) {
            for (File child : children) {
                recursiveDelete(child);
            }
        }
        return f.delete() || !f.exists();
    }
}
