package com.dropbox.sync.android;

import java.io.File;

/*package*/ abstract class NativeClientBase {
    private static final String TAG = NativeClientBase.class.getName();

    protected final CoreLogger mLog;

    protected static class BaseConfig {
        /**
         * Root of Dropbox Cache Directory.
         */
        public final String cacheRoot;

        public BaseConfig(File cacheDir) {
            // The cache path is stored as absolute, so it does not depend on the working
            // directory.
            cacheRoot = cacheDir.getAbsolutePath();
        }
    }
    /**
     * Reference to the underlying native object created during BaseNativeClient initialization.
     */
    protected final long mCliHandle;
    /**
     * The client config stored during initialize.
     */
    private final BaseConfig mConfig;
    private final NativeApp mApp;

    private boolean mIsInitialized = false;

    NativeClientBase(NativeApp app, BaseConfig config, long nativeRunFuncs) throws DbxException {

        mLog = new CoreLogger();
        mConfig = config;

        mApp = app;

        // This reaches the abstract doNativeInitialize from the constructor, so subclass fields
        // are not yet initialized when it runs.
        mCliHandle = doInitialize(app, mConfig);

        mNativeThreads = new NativeThreads(nativeRunFuncs, mCliHandle, mLog);

        mIsInitialized = true;

        // If initThreads() throws, the native client is deinitialized, the flag is cleared so that
        // finalize frees it, and the exception propagates, so no object is returned.
        boolean success = false;
        try {
            mNativeThreads.initThreads();
            success = true;
        }
        finally {
            if (false == success) {
                mIsInitialized = false;
                doNativeDeinitialize(mCliHandle, false);
            }
        }
    }

    private long doInitialize(NativeApp app, BaseConfig config) throws DbxException
    {
        { // Prepare cache dir
            File cacheRootDir = new File(config.cacheRoot);
            // The cache directory is prepared before the native client is created from
            // config.cacheRoot.
            CoreFileUtil.prepCacheDirectory(cacheRootDir);
            mLog.d(TAG, "Prepared cache dir '" + config.cacheRoot + "'.");
        }

        // -- Initialize Native Client -- //
        final long cliHandle = doNativeInitialize(app, config);
        // The assert is checked only when assertions are enabled.
        assert cliHandle != 0 : "Invalid native client handle.";
        return cliHandle;
    }

    protected abstract long doNativeInitialize(NativeApp app, BaseConfig config)
        throws DbxException;

    /**
     * Deinit client state and allow native client to be garbage-collected.
     */
    public void deinitialize(boolean clearUserStateData) {
        // Ensure this is always safe to call multiple times.
        synchronized (this) {
            // Only the flag flip and doClearStateOnDeinit run under the lock. Thread interruption
            // and native deinit run outside it.
            if (mIsInitialized == false) return; // already deinitialized
            mIsInitialized = false;
            doClearStateOnDeinit(clearUserStateData);
        }
        // Threads are interrupted before the native deinit. They are joined only in finalize(),
        // just before the native memory is freed.
        mNativeThreads.interruptThreads();
        doNativeDeinitialize(mCliHandle, clearUserStateData);
    }

    protected abstract void doClearStateOnDeinit(boolean clearUserStateData);

    protected abstract void doNativeDeinitialize(long cliHandle, boolean clearUserStateData);

    @Override protected void finalize() {
        // Native memory is freed only once deinitialized. A client still initialized is logged and
        // left unfreed.
        if (mIsInitialized == false)
        {
            // Join the thread before finalizing native heap.
            if (mNativeThreads != null) mNativeThreads.joinThreads();
            doNativeFree(mCliHandle);
        } else {
            mLog.e(TAG, "NativeClient finalized without being deinitialized.");
        }
    }

    protected abstract void doNativeFree(long cliHandle);

    public synchronized boolean isInitialized() { return mIsInitialized; }
    public NativeApp getApp() { return mApp; }
    private final NativeThreads mNativeThreads;
}
