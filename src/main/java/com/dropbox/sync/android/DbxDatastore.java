package com.dropbox.sync.android;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Wraps a NativeDatastore and tracks whether it is open; every call other than close and isOpen is
 * passed straight to the native side.
 */
public class DbxDatastore {
    // Size and record count limits
    public static long DATASTORE_SIZE_LIMIT = 10 * 1024 * 1024;
    public static long UNSYNCED_CHANGES_SIZE_LIMIT = 2 * 1024 * 1024;
    public static long RECORD_COUNT_LIMIT = 100000;

    // Base size values
    public static long BASE_DATASTORE_SIZE = 1000;
    public static long BASE_UNSYNCED_CHANGES_SIZE = 100;
    public static long BASE_CHANGE_SIZE = 100;

    private final DbxDatastoreManager mManager;
    private final String mId;
    private final NativeDatastore mNativeDatastore;

    // Members of type Set are safe for iteration on a single thread (such as the
    // UI thread), while other threads may perform concurrent mutations.
    private final Set<SyncStatusListener> mListeners = new CopyOnWriteArraySet<SyncStatusListener>();

    private boolean mIsOpen = false;


    /**
     * Convenience method to open the default datastore of the given DbxAccount.
     */
    public static DbxDatastore openDefault(DbxAccount acct) throws DbxException {
        return DbxDatastoreManager.forAccount(acct).openDefaultDatastore();
    }

    /**
     * Convenience method to open the default datastore of the given DbxAccountManager.
     */
    public static DbxDatastore openDefaultLocal(DbxAccountManager acctMgr) throws DbxException {
        return DbxDatastoreManager.localManager(acctMgr).openDefaultDatastore();
    }

    /**
     * The id is checked before the native datastore is told its owner, so a bad id throws before
     * ds.setOwner runs. A null ds fails at setOwner with a NullPointerException.
     */
    DbxDatastore(DbxDatastoreManager mgr, String id, NativeDatastore ds) {
        if (null == mgr) throw new NullPointerException("Manager can't be null.");
        mManager = mgr;
        mId = checkId(id);
        mNativeDatastore = ds;
        ds.setOwner(this);
        mIsOpen = true;
    }

    /**
     * Finalizing an open datastore throws BadState, so callers must call close() before dropping
     * their last reference.
     */
    @Override
    protected void finalize() {
        if (mIsOpen)
            throw new DbxRuntimeException.BadState("DbxDatastore was finalized without being closed.");
    }

    /**
     * Closes the datastore and releases its listeners. Calling any methods
     * on a closed datastore will fail.
     */
    public synchronized void close() {
        // Closing a second time does nothing; the flag is cleared before the native close, so a
        // later call returns early even if the native close throws.
        if (!mIsOpen)
            return;

        mIsOpen = false;
        mNativeDatastore.close();

        // Release the listeners, but nothing else.
        mListeners.clear();
    }

    /**
     * Returns true if the datastore is open.
     */
    public synchronized boolean isOpen() {
        return mIsOpen;
    }

    /** Returns the manager from which this datastore was obtained. */
    public DbxDatastoreManager getManager() {
        return mManager;
    }

    /**
     * Returns a unique identifier for the datastore.
     */
    public String getId() {
        return mId;
    }

    /**
     * Returns the table with the given ID.
     */
    public DbxTable getTable(String id) {
        // The table id is validated here, so a bad id throws before the native lookup runs.
        return mNativeDatastore.getTable(this, DbxTable.checkId(id));
    }

    /**
     * Returns all tables which currently contain records.
     */
    public Set<DbxTable> getTables() {
        return mNativeDatastore.getTables(this);
    }

    /** Returns the datastore title. */
    public String getTitle() {
        return mNativeDatastore.getTitle();
    }

    /**
     * Returns the approximate size (in bytes) of this datastore.
     * The size is limited by {@link #DATASTORE_SIZE_LIMIT}.
     */
    public long getSize() {
        return mNativeDatastore.getSize();
    }

    /**
     * Returns the number of records in the datastore. This number is limited by
     * {@link #RECORD_COUNT_LIMIT}.
     */
    public long getRecordCount() {
        return mNativeDatastore.getRecordCount();
    }

    /**
     * Returns the size (in bytes) of changes that have not yet been synced.
     * The size is limited by {@link #UNSYNCED_CHANGES_SIZE_LIMIT}.
     */
    public long getUnsyncedChangesSize() {
        return mNativeDatastore.getUnsyncedChangesSize();
    }

    /** Returns the date of the last change to this datastore. */
    public Date getMtime() {
        return mNativeDatastore.getMtime();
    }

    /** Sets the title of the datastore. */
    public void setTitle(String title) {
        mNativeDatastore.setTitle(title);
    }

    /** Syncs the datastore and returns the changed records, keyed by table ID. */
    public Map<String, Set<DbxRecord>> sync() throws DbxException {
        return mNativeDatastore.sync(this);
    }

    /** Returns the current datastore sync status. */
    public DbxDatastoreStatus getSyncStatus() {
        return mNativeDatastore.getStatus();
    }

    /**
     * Adds a listener which will be called whenever the datastore's sync status changes.
     */
    public void addSyncStatusListener(SyncStatusListener l) {
        if (null == l) throw new NullPointerException("listener should not be null.");
        mListeners.add(l);
    }

    /** Removes a listener added via {@link #addSyncStatusListener(SyncStatusListener)}. */
    public void removeSyncStatusListener(SyncStatusListener l) {
        if (null == l) throw new NullPointerException("listener should not be null.");
        mListeners.remove(l);
    }

    /**
     * Listener for changes of the datastore's sync status.
     */
    public interface SyncStatusListener {
        void onDatastoreStatusChange(DbxDatastore datastore);
    }

    /******************************************
     * internal functions
     ******************************************/
    static boolean isValidId(String id) {
        // A null id throws NullPointerException instead of returning false, so checkId also throws
        // it for null.
        if (null == id) throw new NullPointerException("ID can't be null.");
        return NativeDatastore.nativeIsValidId(id);
    }

    static String checkId(String id) {
        if (!isValidId(id)) {
            throw new DbxRuntimeException.IllegalArgument("Illegal datastore ID '" + id + "'.");
        }
        return id;
    }

    /**
     * The iterator is taken now, on the calling thread. The copy-on-write set gives a snapshot, so
     * listeners added or removed before the post runs do not change who is notified.
     */
    void statusCallback() {
        final Iterator<SyncStatusListener> postListeners = mListeners.iterator();
        CoreAndroidUtil.postUserCallback(new Runnable() {
            @Override
            public void run() {
                while (postListeners.hasNext()) {
                    postListeners.next().onDatastoreStatusChange(DbxDatastore.this);
                }
            }
        });
    }

    /******************************************
     * object methods
     ******************************************/

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof DbxDatastore)) return false;
        DbxDatastore that = (DbxDatastore) other;
        // Two handles are equal when they share a manager and an id, even if they wrap different
        // native datastores.
        return mManager.equals(that.mManager) && mId.equals(that.mId);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + mManager.hashCode();
        result = prime * result + mId.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "<DbxDatastore " + mId + ">";
    }
}
