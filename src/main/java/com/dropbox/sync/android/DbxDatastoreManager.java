package com.dropbox.sync.android;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Each account holds one manager, created through FACTORY. Its native state lives in
 * datastoresv0.db inside the client cache dir.
 */
public class DbxDatastoreManager extends CoreClient {

    private static String TAG = DbxDatastoreManager.class.getName();
    private static String DATASTORES_CACHE_TAG = "datastores";
    public static String DEFAULT_DATASTORE_ID = "default";

    private static class Factory extends CoreClient.Factory<DbxDatastoreManager> {
        @Override
        public String getCacheDirTag() {
            return DATASTORES_CACHE_TAG;
        }

        @Override
        public DbxDatastoreManager create(
                DbxAccount acct, NativeApp app, File cacheDir)
                throws DbxException
        {
            return new DbxDatastoreManager(acct, app, cacheDir);
        }

        @Override
        public DbxDatastoreManager createLocal(
                DbxAccount acct, NativeEnv env, File cacheDir)
                throws DbxException
        {
            return new DbxDatastoreManager(acct, env, cacheDir);
        }
    }
    private static final DbxDatastoreManager.Factory FACTORY = new DbxDatastoreManager.Factory();

    /**
     * Returns the {@code DbxDatastoreManager} for the user's account, specified by
     * {@code acct}.
     */
    public static DbxDatastoreManager forAccount(DbxAccount acct)
            throws DbxException.Unauthorized {
        // Returns the account's existing client for FACTORY, or one the factory creates.
        return acct.<DbxDatastoreManager>getClient(FACTORY);
    }

    /**
     * Returns the {@code DbxDatastoreManager} for a local account, specified by
     * {@code acctMgr}.
     */
    public static DbxDatastoreManager localManager(DbxAccountManager acctMgr) {
        try {
            DbxAccount localAccount = acctMgr.getAccountManager().getLocalAccount();
            return localAccount.<DbxDatastoreManager>getClient(FACTORY);
        } catch (DbxException.Unauthorized e) {
            // The local account is not expected to be unauthorized, so this is treated as an
            // unrecoverable error, not a checked exception.
            throw CoreAssert.unrecoverable("Local datastore manager is unauthorized.", e);
        }
    }

    /** Listener for changes to the list of datastores */
    public interface ListListener {
        void onDatastoreListChange(DbxDatastoreManager manager);
    }

    private final NativeDatastoreManager mNativeDatastoreManager;
    private final DbxSyncService.ActivityTracker mActivityTracker;
    private final Object mStatusUpdateLock = new Object();

    // Like DbxDatastore.mListeners, members of type Set are safe only for
    // iteration on a single thread, while other threads may perform
    // concurrent mutations.
    private final CopyOnWriteArraySet<ListListener> mListListeners =
            new CopyOnWriteArraySet<ListListener>();

    private boolean mIsOpen = false;


    /**
     * mIsOpen is set before statusCallback so the first activity state is sent to the tracker only
     * once the manager counts as open.
     */
    private DbxDatastoreManager(DbxAccount acct, NativeApp app, File cacheDir) throws DbxException {
        super(acct, cacheDir);
        mActivityTracker = new DbxSyncService.ActivityTracker(acct.getCoreAccountManager().getAppContext());
        mNativeDatastoreManager = new NativeDatastoreManager(
                app, this, cacheDir.getPath() + "/datastoresv0.db"
        );
        mIsOpen = true;
        // Pushes the native manager's starting activity state into the tracker right away.
        statusCallback(mNativeDatastoreManager);
    }

    private DbxDatastoreManager(DbxAccount acct, NativeEnv env, File cacheDir) throws DbxException {
        super(acct, cacheDir);
        mActivityTracker = new DbxSyncService.ActivityTracker(acct.getCoreAccountManager().getAppContext());
        mNativeDatastoreManager = new NativeDatastoreManager(
                env, this, cacheDir.getPath() + "/datastoresv0.db"
        );
        mIsOpen = true;
        statusCallback(mNativeDatastoreManager);
    }

    /**
     * Migrates a local datastore manager to use the provided account. The current datastore manager
     * must be local, and all open datastores must be closed before calling this method. After
     * calling this method, this manager will be shut down, and further calls to it will fail. If
     * there is already an open datastore manager for the provided account, this method will fail.
     *
     * If this method fails, local Datastores may still exist in this manager's cache dir.
     *
     * @returns A newly opened datastore manager for the account.
     */
    public DbxDatastoreManager migrateToAccount(DbxAccount acct) throws DbxException {
        // The checks and the cache move all run under the manager lock, so no open or shutdown can
        // slip in between them. forAccount runs after the lock is released.
        synchronized (this) {
            // A non-null user id means the manager belongs to a linked account, and only local
            // managers may migrate.
            if (mAcct.getUserId() != null)
                throw new DbxRuntimeException.BadState(
                        "Current DbxDatastoreManager must be local to migrate.");

            if (acct.<DbxDatastoreManager>hasClient(FACTORY))
                throw new DbxRuntimeException.BadState(
                        "Can't link to an account with an active datastore manager.");

            if (!mNativeDatastoreManager.allDatastoresClosed())
                throw new DbxRuntimeException.BadState(
                        "Must close all datastores before linking accounts.");

            File localRoot = acct.getCacheDirForLocalClient(DATASTORES_CACHE_TAG);
            File targetRoot = acct.getCacheDirForClient(DATASTORES_CACHE_TAG);
            // Any existing target cache is deleted first so renameTo can take its place; if the
            // delete fails, nothing has been moved.
            if (targetRoot.exists() && !CoreFileUtil.recursiveDelete(targetRoot)) {
                throw new DbxRuntimeException.System(
                        "Unable to delete Datastore cache before migration.");
            }

            // The local cache is moved with a single rename; if it fails, the local data stays
            // where it was.
            if (!localRoot.renameTo(targetRoot)) {
                throw new DbxRuntimeException.System("Unable to migrate Datastore cache.");
            }

            // Never linked for local client.
            shutDown();
        }
        return forAccount(acct);
    }

    /**
     * A manager dropped without shutDown still stops the native side; unlike DbxDatastore, it does
     * not throw.
     */
    @Override
    protected void finalize() {
        // if manager is somehow finalized without an explicit
        // close, just stop processing
        shutDown(false);
    }

    /**
     * Shuts down the datastore manager and releases any used resources.
     * Calling any methods on a shut down manager will fail.
     */
    public void shutDown() {
        shutDown(false);
    }

    @Override
    void shutDown(boolean unlinked) {
        // Shutting down a second time returns early. The tracker is set to IDLE outside the lock,
        // and also on that early return.
        synchronized (this) {
            if (!mIsOpen)
                return;

            mIsOpen = false;
            mAcct.getLogger().i(TAG, "Closing DbxDatastoreManager for uid='" + mAcct.getUserId() + "'.");

            // Disable list callbacks and drop list listeners before shutting down native.
            mNativeDatastoreManager.setListCallbackEnabled(false);
            mListListeners.clear();

            // Now shut down native.
            mNativeDatastoreManager.shutDown(unlinked);
            mAcct.onClientStopped(this);
        }
        mActivityTracker.setState(DbxSyncService.ActivityTracker.State.IDLE);
    }

    /**
     * Reports the native initialization state, not mIsOpen.
     */
    public synchronized boolean isShutDown() {
        return !mNativeDatastoreManager.isInitialized();
    }

    /**
     * Lists the currently available Datastores.
     */
    public Set<DbxDatastoreInfo> listDatastores() throws DbxException {
        // Copies the values into a new HashSet, so the caller can change the result without
        // touching the map.
        return new HashSet<DbxDatastoreInfo>(listDatastoreInfo().values());
    }

    /**
     * Lists the current Datastores' info, keyed by datastore ID.
     */
    public Map<String,DbxDatastoreInfo> listDatastoreInfo() throws DbxException {
        return mNativeDatastoreManager.listDatastoreInfo();
    }

    /**
     * Opens the datastore for the specified ID.
     */
    public DbxDatastore openDatastore(String id) throws DbxException {
        // The id is checked before the native open, and the same string is then stored by the
        // DbxDatastore constructor.
        return new DbxDatastore(
                this, id, mNativeDatastoreManager.openDatastore(DbxDatastore.checkId(id))
        );
    }

    /**
     * Opens the datastore for the specified ID, first creating it if it doesn't already exist.
     */
    public DbxDatastore openOrCreateDatastore(String id) throws DbxException {
        return new DbxDatastore(
                this, id, mNativeDatastoreManager.openOrCreateDatastore(DbxDatastore.checkId(id))
        );
    }

    /**
     * Opens the default datastore, 'default', first creating it if it doesn't already exist.
     */
    public DbxDatastore openDefaultDatastore() throws DbxException {
        return openOrCreateDatastore(DEFAULT_DATASTORE_ID);
    }

    /**
     * Creates a new datastore.
     */
    public DbxDatastore createDatastore() throws DbxException {
        NativeDatastore nativeDatastore = mNativeDatastoreManager.createDatastore();
        return new DbxDatastore(this, nativeDatastore.getId(), nativeDatastore);
    }

    /**
     * Deletes a datastore for this user.
     */
    public void deleteDatastore(String datastoreId) throws DbxException {
        mNativeDatastoreManager.deleteDatastore(DbxDatastore.checkId(datastoreId));
    }

    /**
     * Deletes the locally cached data for a Datastore.
     */
    public void uncacheDatastore(String datastoreId) throws DbxException {
        mNativeDatastoreManager.uncacheDatastore(DbxDatastore.checkId(datastoreId));
    }

    /**
     * Registers a listener to be called whenever the list of available datastores changes.
     */
    public synchronized void addListListener(ListListener listener) {
        if (null == listener) throw new NullPointerException("Listener must be non-null.");
        // After shutdown, listeners are silently ignored. Native callbacks are turned on only when
        // the first listener is added.
        if (mIsOpen) {
            if (mListListeners.isEmpty()) {
                // List callbacks are only turned on while there are listeners.
                mNativeDatastoreManager.setListCallbackEnabled(true);
            }
            mListListeners.add(listener);
        }
    }

    /**
     * Removes a listener installed via {@link #addListListener(ListListener)}.
     */
    public synchronized void removeListListener(ListListener listener) {
        if (null == listener) throw new NullPointerException("Listener must be non-null.");
        if (mIsOpen) {
            // Native callbacks are turned off only when the set goes from non-empty to empty, so
            // removing an unknown listener from an empty set does nothing.
            boolean wasEmpty = mListListeners.isEmpty();
            mListListeners.remove(listener);
            if (!wasEmpty && mListListeners.isEmpty()) {
                // Stop burning cycles once we don't care about updates anymore.
                mNativeDatastoreManager.setListCallbackEnabled(false);
            }
        }
    }

    /******************************************
     * package internal functions
     ******************************************/

    void statusCallback(NativeDatastoreManager nativeManager) {
        // The lock keeps tracker updates from different threads one at a time, so the state set
        // last matches the native state read last.
        synchronized (mStatusUpdateLock) {
            mActivityTracker.setState(nativeManager.getActivityState());
        }
    }

    void listCallback(NativeDatastoreManager nativeManager) {
        // If there are no listeners, nothing is posted. Like DbxDatastore.statusCallback, the
        // snapshot is taken before posting.
        final Iterator<ListListener> postListeners = mListListeners.iterator();
        if (postListeners.hasNext()) {
            CoreAndroidUtil.postUserCallback(new Runnable() {
                @Override
                public void run() {
                    while (postListeners.hasNext()) {
                        postListeners.next().onDatastoreListChange(DbxDatastoreManager.this);
                    }
                }
            });
        }
    }

    /******************************************
     * CoreClient methods
     ******************************************/

    @Override
    CoreClient.Factory<? extends CoreClient> getFactory() {
        return FACTORY;
    }
}
