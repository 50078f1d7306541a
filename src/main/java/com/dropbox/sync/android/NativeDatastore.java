/*
 * Wraps one native datastore handle and reads or changes the datastore's id, title, tables, sizes,
 * sync state and status by passing that handle to JNI methods. Tables and records come back as
 * DbxTable and DbxRecord objects built around native handles, either directly or through private
 * helpers whose collection arguments match those of nativeGetTables and nativeSync. setOwner
 * stores the owning DbxDatastore once, through a weak reference, and statusCallback forwards to it
 * only while it is still reachable. close deinitializes the handle, and finalize frees it.
 */
package com.dropbox.sync.android;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class NativeDatastore {
    private static String TAG = NativeDatastore.class.getName();
    //
    // Native Library Initialization and Finalization
    //
    
    static {
        // The library must be loaded before nativeClassInit runs, because calling a native method
        // whose library is not loaded throws UnsatisfiedLinkError.
        NativeLib.ensureLoaded();
        nativeClassInit();
    }
    
    public static native boolean nativeIsValidId(String id);
    private static native void nativeClassInit();

    //
    // Constructors
    //

    public NativeDatastore(long nativeHandle, CoreLogger logger) throws DbxException {
        assert (nativeHandle != 0) : "Invalid native Datastore handle.";
        mNativeHandle = nativeHandle;
        mLog = logger;
        nativeInit(nativeHandle);
    }

    /**
     * A WeakReference does not keep the DbxDatastore from being garbage collected, so this wrapper
     * never holds its owner alive on its own.
     */
    public void setOwner(DbxDatastore ds) {
        if (null == ds) {
            throw new NullPointerException("Owner must be non-null.");
        }
        if (null != mOwner) {
            throw new DbxRuntimeException.BadState("Owner must be set only once.");
        }
        mOwner = new WeakReference<DbxDatastore>(ds);
    }

    public void close() {
        nativeDeinit(mNativeHandle);
    }

    @Override
    protected void finalize() throws Throwable {
        nativeFree(mNativeHandle);
        super.finalize();
    }

    //
    // Public Methods
    //

    public String getId() {
        return nativeGetId(mNativeHandle);
    }

    /**
     * Each call builds a new DbxTable from a fresh nativeGetTable lookup, so addRecord creates one
     * of these for every record it adds.
     */
    public DbxTable getTable(DbxDatastore ds, String id) {
        return new DbxTable(ds, id, nativeGetTable(mNativeHandle, id));
    }

    public Set<DbxTable> getTables(DbxDatastore ds) {
        Set<DbxTable> out = new HashSet<DbxTable>();
        // nativeGetTables gets the empty set and the datastore to hand each table; the set is
        // returned as filled, or empty if nothing was added.
        nativeGetTables(mNativeHandle, ds, out);
        return out;
    }

    public String getTitle() {
        return nativeGetTitle(mNativeHandle);
    }

    public Date getMtime() {
        long mtime = nativeGetMtime(mNativeHandle);
        // A time of zero or below means none and gives null; otherwise Date reads it as
        // milliseconds since the epoch, so 1000 is one second past it.
        return (mtime > 0 ? new Date(mtime) : null);
    }

    public void setTitle(String title) {
        nativeSetTitle(mNativeHandle, title);
    }

    public long getSize() {
        return nativeGetSize(mNativeHandle);
    }

    public long getRecordCount() {
        return nativeGetRecordCount(mNativeHandle);
    }

    public long getUnsyncedChangesSize() {
        return nativeGetUnsyncedChangesSize(mNativeHandle);
    }

    public Map<String, Set<DbxRecord>> sync(DbxDatastore ds) throws DbxException {
        Map<String, Set<DbxRecord>> out = new HashMap<String, Set<DbxRecord>>();
        // Only table ids that addRecord was called with get an entry, because addRecord creates a
        // table's set when it adds that table's first record.
        nativeSync(mNativeHandle, ds, out);
        return out;
    }

    public DbxDatastoreStatus getStatus() {
        return nativeGetStatus(mNativeHandle, new DatastoreStatusBuilder());
    }

    private native void nativeInit(long nativeHandle) throws DbxException;
    private static native void nativeDeinit(long nativeHandle);
    private static native void  nativeFree(long nativeHandle);
    private static native String nativeGetId(long nativeHandle);
    private static native long nativeGetTable(long nativeHandle, String tableId);
    private native void nativeGetTables(long nativeHandle, DbxDatastore ds, Set<DbxTable> out);
    private static native String nativeGetTitle(long nativeHandle);
    private static native long nativeGetMtime(long nativeHandle);
    private static native long nativeGetSize(long nativeHandle);
    private static native long nativeGetRecordCount(long nativeHandle);
    private static native long nativeGetUnsyncedChangesSize(long nativeHandle);
    private native void nativeSetTitle(long nativeHandle, String title);
    private native void nativeSync(long nativeHandle, DbxDatastore ds,
            Map<String, Set<DbxRecord>> out) throws DbxException;
    private static native DbxDatastoreStatus nativeGetStatus(long nativeHandle, DatastoreStatusBuilder builder);

    private void addTable(Set<DbxTable> out, DbxDatastore ds, String tableId, long tableHandle) {
        out.add(new DbxTable(ds, tableId, tableHandle));
    }

    private void addRecord(Map<String, Set<DbxRecord>> out, DbxDatastore ds, String tableId,
            long recordHandle) throws DbxException {
        // Records are grouped by table id: two records from table t and one from u give {t: two
        // records, u: one record}.
        Set<DbxRecord> handles = out.get(tableId);
        if (handles == null) {
            handles = new HashSet<DbxRecord>();
            out.put(tableId, handles);
        }
        handles.add(new DbxRecord(getTable(ds, tableId), recordHandle));
    }

    /**
     * Non-static so createStatus can reach mLog. An error code of 0 means no error and becomes
     * null, and any other code becomes an exception from NativeLib.exceptionFrom carrying its
     * message string.
     */
    private class DatastoreStatusBuilder {
        public DatastoreStatusBuilder() {}

        public DbxDatastoreStatus createStatus(
                int statusFlags, int downErrCode, String downErrString,
                int uploadErrCode, String upErrString)
        {
            try {
                return new DbxDatastoreStatus(
                        statusFlags,
                        0 == downErrCode ? null :
                            NativeLib.exceptionFrom(
                                    "datastore download error", downErrCode, downErrString, null),
                        0 == uploadErrCode ? null :
                            NativeLib.exceptionFrom(
                                    "datastore upload error", uploadErrCode, upErrString, null));
            }
            catch (RuntimeException e) { CoreAssert.uncaughtExceptionInCallback(e, mLog, TAG); throw e; }
            catch (Error e) { CoreAssert.uncaughtExceptionInCallback(e, mLog, TAG); throw e; }
        }
    }

    //
    // Callbacks
    //

    private void statusCallback() {
        // mOwner is null until setOwner has run, so this must not be reached before then; once the
        // owner is collected, get returns null and the call is dropped.
        DbxDatastore owner = mOwner.get();
        if (null != owner) {
            owner.statusCallback();
        }
    }


    //
    // Static Constants
    //
    public static final int SYNC_CONNECTED = 0x01;  // Whether we are connected to the server.
    public static final int SYNC_DOWNLOADING = 0x02;// State of incoming data.
    /**
     * Each flag is a separate bit, so one status word can hold several: SYNC_CONNECTED |
     * SYNC_ACTIVE is 0x21.
     */
    public static final int SYNC_INCOMING = 0x04;
    public static final int SYNC_OUTGOING = 0x08;   // State of outgoing data.
    public static final int SYNC_UPLOADING = 0x10;
    public static final int SYNC_ACTIVE = 0x20;
    public static final int SYNC_STUCK = 0x40;

    //
    // Member Fields
    //

    private final long mNativeHandle;
    private final CoreLogger mLog;
    private WeakReference<DbxDatastore> mOwner;
}
