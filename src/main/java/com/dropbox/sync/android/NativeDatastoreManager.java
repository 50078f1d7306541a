/*
 * Wraps a native datastore manager handle, opening, creating, listing, deleting and uncaching
 * datastores through JNI calls and returning each opened datastore as a NativeDatastore that
 * shares this manager's logger. One constructor builds it from a NativeApp and starts native
 * worker threads; the other builds it from a NativeEnv and starts none. mIsInitialized is true
 * after construction. shutDown clears it once, interrupts any threads and shuts down the native
 * side, and finalize frees the handle only after that. Status and list callbacks reach the owning
 * DbxDatastoreManager through a weak reference.
 */
package com.dropbox.sync.android;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

class NativeDatastoreManager {
    private static String TAG = NativeDatastoreManager.class.getName();
    //
    // Native Library Initialization and Finalization
    //
    
    static {
        NativeLib.ensureLoaded();
        nativeClassInit();
    }

    private static native void nativeClassInit();

    //
    // Constructors
    //

    NativeDatastoreManager(NativeApp app, DbxDatastoreManager dsm, String dir) throws DbxException {
        if (null == app) {
            throw new NullPointerException("App must be non-null.");
        }
        mApp = app;
        
        if (null == dsm) {
            throw new NullPointerException("Owner must be non-null.");
        }
        mOwner = new WeakReference<DbxDatastoreManager>(dsm);
        mLog = new CoreLogger();
        mNativeHandle = nativeInit(app.getNativeHandle(), dir);
        assert (mNativeHandle != 0) : "Invalid native DatastoreManager handle.";

        // mIsInitialized is set before the threads start, so if initThreads throws,
        // shutDown(false) in the finally block does not return early and still interrupts the
        // threads and shuts down the native side.
        mNativeThreads = new NativeThreads(nativeGetRunFuncs(), mNativeHandle, mLog);
        mIsInitialized = true;
        // The completed flag runs the cleanup only on failure without catching the exception,
        // which still reaches the caller; afterwards mIsInitialized is false, so finalize will
        // free the handle.
        boolean completed = false;
        try {
            mNativeThreads.initThreads();
            completed = true;
        }
        finally {
            if (!completed) {
                shutDown(false);
            }
        }
    }

    NativeDatastoreManager(NativeEnv env, DbxDatastoreManager dsm, String dir) throws DbxException {
        if (null == env) {
            throw new NullPointerException("App must be non-null.");
        }
        // The local variant keeps no app and starts no threads, so shutDown and finalize skip
        // thread handling for it.
        mApp = null;

        if (null == dsm) {
            throw new NullPointerException("Owner must be non-null.");
        }
        mOwner = new WeakReference<DbxDatastoreManager>(dsm);
        mLog = new CoreLogger();
        mNativeHandle = nativeInitLocal(env.getNativeHandle(), dir);
        assert (mNativeHandle != 0) : "Invalid native DatastoreManager handle.";

        mNativeThreads = null;
        mIsInitialized = true;
    }

    private native long nativeInit(long appPtr, String dir);
    private native long nativeInitLocal(long envPtr, String dir);

    @Override
    protected void finalize() {
        // Still being initialized means shutDown never ran, so the handle is only logged here, not
        // freed.
        if (mIsInitialized) {
            mLog.e(TAG, "NativeDatastoreManager finalized without being deinitialized.");
        }
        else {
            // The threads were built with this handle, so they are joined before nativeFree
            // releases it.
            if (mNativeThreads != null) {
                mNativeThreads.joinThreads();
            }
            nativeFree(mNativeHandle);
        }
    }

    //
    // Public Methods
    //

    public boolean allDatastoresClosed() {
        return nativeAllDatastoresClosed(mNativeHandle);
    }

    public void shutDown(boolean noSync) {
        // The check and the clear happen under the lock so only the first caller goes on;
        // concurrent or later calls return at once, and the interrupt and native shutdown run
        // outside the lock.
        synchronized (this) {
            if (!mIsInitialized) {
                return;
            }
            mIsInitialized = false;
        }

        if (mNativeThreads != null) {
            mNativeThreads.interruptThreads();
        }
        nativeShutDown(mNativeHandle);
    }

    public synchronized boolean isInitialized() {
        return mIsInitialized;
    }
    
    public Map<String, DbxDatastoreInfo> listDatastoreInfo() throws DbxException  {
        Map<String, DbxDatastoreInfo> out_info = new HashMap<String, DbxDatastoreInfo>();
        nativeListDsInfo(mNativeHandle, out_info);
        return out_info;
    }

    public NativeDatastore openDatastore(String id) throws DbxException {
        // NativeDatastore's constructor asserts that the handle is nonzero and runs its own
        // nativeInit, which may throw DbxException.
        return new NativeDatastore(nativeOpenDs(mNativeHandle, id), mLog);
    }

    public NativeDatastore openOrCreateDatastore(String id) throws DbxException {
        return new NativeDatastore(nativeOpenOrCreateDs(mNativeHandle, id), mLog);
    }

    public NativeDatastore createDatastore() throws DbxException {
        // Makes the same native call as openOrCreateDatastore, but passes a null id.
        return new NativeDatastore(nativeOpenOrCreateDs(mNativeHandle, null), mLog);
    }

    public void deleteDatastore(String id) throws DbxException {
        nativeDeleteDs(mNativeHandle, id);
    }

    public void uncacheDatastore(String id) throws DbxException {
        nativeUncacheDs(mNativeHandle, id);
    }

    public void setListCallbackEnabled(boolean enabled) {
        nativeSetOrClearListCallback(mNativeHandle, enabled);
    }

    DbxSyncService.ActivityTracker.State getActivityState() {
        int syncStatus = nativeGetSyncStatus(mNativeHandle);
        // Downloading or uploading means foreground. For example, 0x30 gives FOREGROUND, 0x21
        // gives BACKGROUND, and 0x04 alone gives IDLE.
        if ((syncStatus & (NativeDatastore.SYNC_DOWNLOADING | NativeDatastore.SYNC_UPLOADING)) != 0) {
            return DbxSyncService.ActivityTracker.State.FOREGROUND;
        } else if ((syncStatus & NativeDatastore.SYNC_ACTIVE) != 0) {
            return DbxSyncService.ActivityTracker.State.BACKGROUND;
        }
        return DbxSyncService.ActivityTracker.State.IDLE;
    }

    private static native void nativeShutDown(long nativeHandle);
    private static native void nativeFree(long nativeHandle);
    private static native int nativeGetSyncStatus(long nativeHandle);
    private static native long nativeGetRunFuncs();
    private static native boolean nativeAllDatastoresClosed(long nativeHandle);
    private native void nativeListDsInfo(long nativeHandle, Map<String, DbxDatastoreInfo> out_info) throws DbxException;
    private static native long nativeOpenDs(long nativeHandle, String id) throws DbxException;
    private static native long nativeOpenOrCreateDs(long nativeHandle, String id) throws DbxException;
    private static native void nativeDeleteDs(long nativeHandle, String id) throws DbxException;
    private static native void nativeUncacheDs(long nativeHandle, String id) throws DbxException;
    private static native void nativeSetOrClearListCallback(long nativeHandle, boolean enabled);

    private void addDbInfo(Map<String, DbxDatastoreInfo> out, String id, String title, long rev) {
    	try {
	        // Keyed by id, so a repeated id replaces the earlier info; a RuntimeException or Error
	        // is reported through CoreAssert and then rethrown.
	        out.put(id, new DbxDatastoreInfo(id, title, rev));
    	}
    	catch (RuntimeException e) { CoreAssert.uncaughtExceptionInCallback(e, mLog, TAG); throw e; }
    	catch (Error e) { CoreAssert.uncaughtExceptionInCallback(e, mLog, TAG); throw e; }
    }

    //
    // Callbacks, called from native code.
    //

    /**
     * Like NativeDatastore.statusCallback, each callback is dropped once the owner has been
     * collected.
     */
    private void statusCallback() {
        DbxDatastoreManager owner = mOwner.get();
        if (null != owner) {
            owner.statusCallback(this);
        }
    }

    private void listCallback() {
        // Follows the same weak-owner pattern as statusCallback and passes this manager along to
        // the owner.
        DbxDatastoreManager owner = mOwner.get();
        if (null != owner) {
            owner.listCallback(this);
        }
    }

    //
    // Member Fields
    //

    private final NativeApp mApp;
    private final long mNativeHandle;
    private final CoreLogger mLog;
    private final WeakReference<DbxDatastoreManager> mOwner;
    /**
     * Read and cleared under this object's lock by isInitialized and shutDown.
     */
    private boolean mIsInitialized;
    /**
     * Null for the NativeEnv constructor; shutDown and finalize check it before use.
     */
    private final NativeThreads mNativeThreads;
}
