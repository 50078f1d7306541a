package com.dropbox.sync.android;

import java.io.File;

/**
 * The process-wide side of the native library: loading it, its temp and log folders, native path
 * objects, and turning native error codes into exceptions.
 */
class NativeLib {
    private static final String LIBRARY_NAME = "DropboxSync";

    /**
     * Both static synchronized methods lock NativeLib.class, so getInstance can call ensureLoaded
     * while holding the lock, and sLoaded is set once.
     */
    private static boolean sLoaded = false;
    private static NativeLib sInstance = null;

    private File mTempDir = null;

    /**
     * Loads the native library once per process; later calls do nothing.
     */
    static synchronized void ensureLoaded() {
        if (!sLoaded) {
            System.loadLibrary(LIBRARY_NAME);
            sLoaded = true;
        }
    }

    static synchronized NativeLib getInstance() {
        if (null == sInstance) {
            // The library is loaded before any instance exists, so every native method an instance
            // calls is bound.
            ensureLoaded();
            sInstance = new NativeLib();
        }
        return sInstance;
    }

    private NativeLib() {
    }

    /**
     * Builds the exception for a native error code, see {@link DbxError#exceptionFrom}.
     */
    static DbxThrowable exceptionFrom(String context, int nativeCode, String errorMsg, String userError) {
        return DbxError.exceptionFrom(DbxError.fromNative(nativeCode), context, errorMsg, userError);
    }

    synchronized void setTempDir(File tempDir) throws DbxException {
        // The native call runs first; if it throws, mTempDir keeps its earlier value and
        // getTempDir never reports a folder the native side refused.
        nativeSetTempDir(tempDir.getAbsolutePath());
        mTempDir = tempDir;
    }

    synchronized File getTempDir() {
        return mTempDir;
    }

    void setLogDir(String logDir) throws DbxException {
        nativeSetLogDir(logDir);
    }

    /**
     * Returns a new path handle holding one reference.
     *
     * @throws DbxRuntimeException.IllegalArgument if the path is not well-formed.
     */
    long createPath(String path) {
        return nativeCreatePath(path);
    }

    String getOriginalPath(long pathHandle) {
        return nativeGetOriginalPath(pathHandle);
    }

    String getCanonicalPath(long pathHandle) {
        return nativeGetCanonicalPath(pathHandle);
    }

    String getHashedPath(long pathHandle) {
        return nativeGetHashedPath(pathHandle);
    }

    void incrementPathRef(long pathHandle) {
        nativePathIncRef(pathHandle);
    }

    /**
     * Drops one reference. Each createPath and each incrementPathRef needs exactly one matching
     * call here.
     */
    void releasePathRef(long pathHandle) {
        nativePathDecRef(pathHandle);
    }

    private static native void nativeSetTempDir(String tempDir) throws DbxException;
    private static native void nativeSetLogDir(String logDir) throws DbxException;
    private static native long nativeCreatePath(String path);
    private static native String nativeGetOriginalPath(long pathHandle);
    private static native String nativeGetCanonicalPath(long pathHandle);
    private static native String nativeGetHashedPath(long pathHandle);
    private static native void nativePathIncRef(long pathHandle);
    private static native void nativePathDecRef(long pathHandle);
}
