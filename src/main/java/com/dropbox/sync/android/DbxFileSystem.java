package com.dropbox.sync.android;

import java.io.File;
import java.net.URL;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Reads and writes Dropbox files. Each DbxFileSystem object is associated with
 * a particular Dropbox account.  All {@code DbxFileSystem} objects must be
 * created using a linked DbxAccount object.
 *
 * <p>
 * {@code DbxFileSystem} objects are intended for normal file-based access
 * to a Dropbox account.
 * </p>
 */
public class DbxFileSystem extends CoreClient {
    private static String TAG = DbxFileSystem.class.getName();

    /** Listener that is called whenever the sync status changes. */
    public interface SyncStatusListener {
        /**
         * Called when the file system sync status changes.  This callback happens on the main thread.
         *
         * @param fileSystem File system that triggered the callback.
         */
        void onSyncStatusChange(DbxFileSystem fileSystem);
    }

    /** Available thumbnail sizes. */
    public enum ThumbSize {
        XS,
        S,
        M,
        L,
        XL,
    };

    /** Available thumbnail image formats. */
    public enum ThumbFormat {
        JPG,
        PNG,
    };

    /**
     * Listener that is called whenever a path or one (or any) of it's children changes.
     * Note that because of the way the sync engine handles changes, the callback may be called multiple times
     * before the change has been put through the entire sync pipeline.
     */
    public interface PathListener {
        /**
         * Called when the sync engine notices a change on the path, or one of it's children.  This callback happens
         * on the main thread.
         *
         * @param fileSystem The file system that triggered the callback.
         * @param path Path for which the callback was triggered.
         * @param mode Mode that was used for this listener.
         */
        void onPathChange(DbxFileSystem fileSystem, DbxPath path, PathListener.Mode mode);

        /**
         * Listener modes for which path changes to listen to.
         */
        public enum Mode {
            /** Listen only for changes at the given path. */
            PATH_ONLY,

            /** Listen for changes at the given path or any of its direct children. */
            PATH_OR_CHILD,

            /** Listen for changes at the given path or any of its descendants. */
            PATH_OR_DESCENDANT,
        }
    }

    private static class Factory extends CoreClient.Factory<DbxFileSystem> {
        @Override
        public String getCacheDirTag() {
            return null;  // No custom cache directory.
        }

        @Override
        public DbxFileSystem create(DbxAccount acct, NativeApp app, File cacheDir)
            throws DbxException
        {
            // An empty flag set gives the ordinary file system, as opposed to the chooser variant
            // below.
            return new DbxFileSystem(acct, app, cacheDir,
                    EnumSet.noneOf(NativeFileSystem.ClientFlags.class));
        }
    }

    private static final Factory FACTORY = new Factory();

    private static class ChooserFactory extends CoreClient.Factory<DbxFileSystem> {
        @Override
        public String getCacheDirTag() {
            // Uses a separate cache directory from the main file system.
            return "chooser_filesystem";
        }

        @Override
        public DbxFileSystem create(DbxAccount acct, NativeApp app, File cacheDir)
            throws DbxException
        {
            // Partial metadata plus full-Dropbox access are what set the chooser file system apart
            // from the one made by FACTORY.
            EnumSet<NativeFileSystem.ClientFlags> flags = EnumSet.of(
                NativeFileSystem.ClientFlags.PARTIAL_METADATA,
                NativeFileSystem.ClientFlags.ALLOW_FULL_DROPBOX);
            return new DbxFileSystem(acct, app, cacheDir, flags);
        }
    }

    static final ChooserFactory CHOOSER_FACTORY = new ChooserFactory();

    enum CreatePref {
        OPEN_EXISTING,
        CREATE_NEW,
        OPEN_OR_CREATE,
    }

    enum RevPref {
        PREFER_LATEST,
        PREFER_CACHED,
    }

    /**
     * Returns the DbxFileSystem for the given account.  Creates a new file system if one is not already open.
     *
     * @param acct Account for which to get the file system.
     * @return The filesystem for the account.
     *
     * @throws DbxException.Unauthorized if the account is unlinked.
     */
    public static DbxFileSystem forAccount(DbxAccount acct)
        throws DbxException.Unauthorized
    {
        // The account keeps one client per factory, so repeated calls return the same open
        // instance rather than building a new one.
        return acct.getClient(FACTORY);
    }

    private final DbxSyncService.ActivityTracker mActivityTracker;
    private final CoreLogger mLog;
    private final NativeFileSystem mNativeFileSystem;

    private boolean isOpen = false;

    private final Object mStatusUpdateLock = new Object();
    private final CopyOnWriteArraySet<SyncStatusListener> mSyncStatusListeners =
            new CopyOnWriteArraySet<SyncStatusListener>();
    private final Map<NativeFileSystem.PathListenerKey, CopyOnWriteArraySet<PathListener>> mPathListeners =
            new HashMap<NativeFileSystem.PathListenerKey, CopyOnWriteArraySet<PathListener>>();

    private DbxFileSystem(DbxAccount acct, NativeApp app, File cacheDir,
        EnumSet<NativeFileSystem.ClientFlags> flags)
        throws DbxException
    {
        // The base class must be set up first, because doInitialize reads getCacheDir() from it.
        super(acct, cacheDir);
        mLog = acct.getLogger();
        mActivityTracker = new DbxSyncService.ActivityTracker(acct.getCoreAccountManager().getAppContext());
        // Assigned before isOpen is set, so a failure here leaves isOpen false and finalize() will
        // not call shutDown() on a half-built object.
        mNativeFileSystem = doInitialize(acct, app, flags);
        // isOpen must be true before the first callback, since the add-listener methods return
        // early while it is false.
        isOpen = true;

        // Trigger initial callback.
        syncStatusCallback(mNativeFileSystem);
    }

    // Deinitializes the native file system itself if setup fails, since shutDown() won't get
    // called if the DbxFileSystem constructor throws an exception.
    private NativeFileSystem doInitialize(DbxAccount acct, NativeApp app,
        EnumSet<NativeFileSystem.ClientFlags> flags)
        throws DbxException
    {
        final NativeFileSystem nativeFileSystem = new NativeFileSystem(
                app, getCacheDir(), flags);
        mLog.i(TAG, "Created DbxFileSystem for uid='" + acct.getUserId() + "'.");
        // Stays false if setSyncStatusListener throws, so the finally block can tear down the
        // native file system that was already created.
        boolean completed = false;
        try {
            nativeFileSystem.setSyncStatusListener(
                new NativeFileSystem.SyncStatusListener() {
                    @Override
                    public void onSyncStatusChange() {
                        // Captures the local nativeFileSystem rather than mNativeFileSystem,
                        // because the field is not yet assigned when this listener may first fire.
                        syncStatusCallback(nativeFileSystem);
                    }
                });
            completed = true;
        } finally {
            if (!completed) {
                nativeFileSystem.deinitialize(false);
            }
        }
        return nativeFileSystem;
    }

    /**
     * Shuts down the file system and releases resources associated with it.  Any previous references to this object
     * or to objects created from this object are no longer valid after this method is called.
     */
    @SuppressWarnings("unused")
    public void shutDown() {
        shutDown(false);
    }

    @Override
    void shutDown(boolean unlinked) {
        // Checking and clearing isOpen under the lock makes shutDown idempotent: a second or
        // concurrent call returns without deinitializing twice.
        synchronized (this) {
            if (!isOpen) return;  // Already closed.
            isOpen = false;

            mLog.i(TAG, "Closing DbxFileSystem for uid='" + mAcct.getUserId() + "'.");
            // The unlinked flag is passed through to the native layer; the public shutDown()
            // always passes false.
            mNativeFileSystem.deinitialize(unlinked);
            mAcct.onClientStopped(this);
        }

        // Update the activity tracker accordingly. The filesystem may still exist, but it's
        // activity shouldn't count towards the system's activity.
        mActivityTracker.setState(DbxSyncService.ActivityTracker.State.IDLE);

        // Listeners are dropped last; callbacks already posted keep their own iterators and may
        // still run once.
        synchronized (this) {
            mSyncStatusListeners.clear();
            mPathListeners.clear();
        }
    }

    @Override
    protected void finalize() {
        // Only a safety net for instances that were never shut down; shutDown itself still checks
        // isOpen under the lock.
        if (isOpen) shutDown();
    }

    /**
     * Returns whether the file system is closed.  See {@link DbxFileSystem#shutDown()}.
     *
     * @return {@code True} if file system is closed.
     */
    public boolean isShutDown() {
        // Reads native state rather than isOpen, so this reports closed whenever the native layer
        // is deinitialized.
        return !mNativeFileSystem.isInitialized();
    }

    /**
     * Returns the account associated with this file system.  See {@link DbxFileSystem#forAccount}.
     *
     * @return The account for the file system.
     */
    @Override
    public DbxAccount getAccount() {
        return mAcct;
    }

    /**
     * Returns the current cache size.  Does not include the cache for pending uploads.
     *
     * @return Size of the cache in bytes.
     * @throws DbxException
     */
    public long getFileCacheSize() throws DbxException {
        return mNativeFileSystem.getFileCacheSize();
    }

    /**
     * Returns the maximum size for the cache.  Does not include the cache for pending uploads.
     *
     * @return Max size for the cache in bytes.
     * @throws DbxException
     */
    public long getMaxFileCacheSize() throws DbxException {
        return mNativeFileSystem.getMaxFileCacheSize();
    }

    /**
     * Set the maximum size for the cache.  Does not include the cache for pending uploads.
     *
     * @param maxBytes Maximum cache size to set.
     * @throws DbxException
     */
    public void setMaxFileCacheSize(long maxBytes) throws DbxException {
        // Zero is accepted; only negative sizes are rejected, before they can reach native code.
        if (maxBytes < 0) {
            throw new DbxRuntimeException.IllegalArgument("Negative cache size: " + maxBytes);
        }
        mNativeFileSystem.setMaxFileCacheSize(maxBytes);
    }

    /**
     * Returns true iff we sync'ed files from the server at least once.
     */
    public boolean hasSynced() throws DbxException{
        return mNativeFileSystem.hasSynced();
    }

    /**
     * Wait for the first sync to be complete.
     */
    public void awaitFirstSync() throws DbxException{
        mNativeFileSystem.awaitFirstSync();
    }

    /**
     * Force sync and wait.  This call blocks until a sync is completed.
     */
    @SuppressWarnings("unused")
    public void syncNowAndWait() throws DbxException {
        mLog.d(TAG, "Forcing a sync and waiting.");
        mNativeFileSystem.syncNowAndWait();
    }

    /**
     * Returns information about the sync status.  See <code>DbxSyncStatus</code> for a description of what kind of
     * information is returned by this function.
     *
     * @return The sync status.
     */
    @SuppressWarnings("unused")
    public DbxSyncStatus getSyncStatus() throws DbxException {
        return mNativeFileSystem.getSyncStatus();
    }

    /**
     * Add a sync status listener.  The listener is invoked on every sync status change.  This callback happens on
     * the main thread.
     *
     * The status change callback does not receive any information about the actual change.  Handling a status change
     * is expected to call <code>getSyncStatus</code>, which returns information about the sync status.
     *
     * @param l The listener to add.
     */
    @SuppressWarnings("unused")
    public synchronized void addSyncStatusListener(SyncStatusListener l) {
        if (null == l) throw new IllegalArgumentException("Listener must be non-null.");
        // Once shut down, new listeners are silently ignored rather than rejected, so they never
        // get a callback.
        if (!isOpen) return;
        mSyncStatusListeners.add(l);
    }

    /**
     * Remove a sync status listener.
     *
     * @param l The listener to remove.
     *
     * @see #addSyncStatusListener
     */
    @SuppressWarnings("unused")
    public synchronized void removeSyncStatusListener(SyncStatusListener l) {
        if (null == l) throw new IllegalArgumentException("Listener must be non-null.");
        mSyncStatusListeners.remove(l);
    }

    /**
     * Add a path change listener.  Path change callbacks are triggered whenever a change is observed by the sync
     * engine under the specified path.  Note that there's no guarantee on when path the change callback is triggered.
     * Particularly, it is possible to receive multiple callbacks for a single change at the given path.  It is also
     * possible for a listener to hear about a change undone or reversed by another change while it propagates through
     * the sync engine.
     *
     * Callbacks are invoked on the main thread.
     *
     * @param l Listener to add.
     * @param path Path to signal change for.
     * @param mode Mode for which paths to receive callbacks for.  See <code>PathListener.Mode</code> for details.
     */
    @SuppressWarnings("unused")
    public synchronized void addPathListener(PathListener l, DbxPath path, PathListener.Mode mode) {
        if (null == l) throw new IllegalArgumentException("Listener must be non-null.");
        if (null == path) throw new IllegalArgumentException("Path must be non-null.");
        if (null == mode) throw new IllegalArgumentException("Mode must be non-null.");
        // A closed file system ignores the request after the arguments are validated, so null
        // arguments still throw.
        if (!isOpen) return;

        // Listeners are grouped by path and native mode, so the same path under two modes gets two
        // separate native registrations.
        NativeFileSystem.PathListenerKey key = new NativeFileSystem.PathListenerKey(path, toNative(mode));
        CopyOnWriteArraySet<PathListener> listeners = mPathListeners.get(key);
        // A native listener is registered only for the first Java listener on a key; later ones
        // just join the existing set.
        if (null == listeners) {
            mNativeFileSystem.setPathListener(key, new NativeFileSystem.PathListener() {
                @Override
                public void onPathChange(NativeFileSystem.PathListenerKey key) {
                    pathCallback(key);
                }
            });
            listeners = new CopyOnWriteArraySet<PathListener>();
            mPathListeners.put(key, listeners);
        }

        // The set is keyed by listener identity through equals, so adding the same listener twice
        // for one key has no extra effect.
        listeners.add(l);
    }

    /**
     * Remove a path change listener.  Attempts to remove a listener that never was registered for the given
     * path will be silently ignored.
     *
     * @param l Listener to remove.
     * @param path Path listener was registered for.
     * @param mode Mode that was used to register listener for this path.
     */
    @SuppressWarnings("unused")
    public synchronized void removePathListener(PathListener l, DbxPath path, PathListener.Mode mode) {
        if (null == l) throw new IllegalArgumentException("Listener must be non-null.");
        if (null == path) throw new IllegalArgumentException("Path must be non-null.");
        if (null == mode) throw new IllegalArgumentException("Mode must be non-null.");
        // After shutDown the map is already cleared, so returning here also avoids calling into a
        // deinitialized native file system.
        if (!isOpen) return;

        NativeFileSystem.PathListenerKey key = new NativeFileSystem.PathListenerKey(path, toNative(mode));
        CopyOnWriteArraySet<PathListener> listeners = mPathListeners.get(key);
        if (null != listeners) {
            listeners.remove(l);
            // Removing the last listener for a key also unregisters the native listener, so the
            // native side never holds keys with no Java listeners.
            if (listeners.isEmpty()) {
                // We have no more listeners for this path.  Remove the NativeFileSystem listener.
                mPathListeners.remove(key);
                mNativeFileSystem.setPathListener(key, null);
            }
        }
    }

    /**
     * Remove a given PathListener, no matter what the mode and path was for the
     * original registration.
     *
     * @param l PathListener to remove.
     */
    @SuppressWarnings("unused")
    public synchronized void removePathListenerForAll(PathListener l) {
        // Unlike removePathListener, there is no isOpen check; after shutDown the map is empty, so
        // the loop does nothing.
        if (null == l) throw new IllegalArgumentException("Listener must be non-null.");

        // Need an explicit iterator to prevent concurrent modification exception.
        Iterator<Map.Entry<NativeFileSystem.PathListenerKey, CopyOnWriteArraySet<PathListener>>> it =
                mPathListeners.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry<NativeFileSystem.PathListenerKey, CopyOnWriteArraySet<PathListener>> entry = it.next();
            Set<PathListener> listeners = entry.getValue();
            // Only sets that held this listener and are now empty are dropped; other keys keep
            // their native registration.
            if (listeners.remove(l) && listeners.isEmpty()) {
                // Removing through the iterator is the only safe way to delete from a HashMap
                // while iterating over it.
                it.remove();
                mNativeFileSystem.setPathListener(entry.getKey(), null);
            }
        }
    }

    /**
     * List the entries in the given folder.  Waits for the first sync, falling back to cached contents if it fails.
     *
     * @param path Path of the folder to list.
     * @return List of entries in the folder
     * @throws DbxException
     */
    public List<DbxFileInfo> listFolder(DbxPath path) throws DbxException {
        try {
            // A failed first sync is logged and swallowed, so the listing falls back to cached
            // contents instead of throwing.
            mNativeFileSystem.awaitFirstSync();
        }
        catch (DbxException e) {
            // Even if a consumer gets an exception from this method, they might still want to use the cached folder
            // contents, and that's fine.
            mLog.w(TAG, "First sync failed.  Listing folder with cached contents.");
        }
        // Errors from the listing itself are not caught and reach the caller.
        return mNativeFileSystem.listFolder(path);
    }

    /**
     * Get the file info for the given path.
     *
     * @param path Path of the desired file.
     * @return File info for the given path.
     * @throws DbxException.NotFound if the file does not exist.
     * @throws DbxException
     */
    public DbxFileInfo getFileInfo(DbxPath path) throws DbxException {
        // The native call returns null for a missing path; that is turned into NotFound here,
        // while exists/isFile/isFolder treat it as false.
        DbxFileInfo info = mNativeFileSystem.getFileInfo(path);
        if (null != info) return info;
        else throw new DbxException.NotFound("Cannot get file info; file does not exist.");
    }

    /**
     * @param path Path to check.
     * @return {@code True} iff the path currently exists.
     * @throws DbxException
     */
    public boolean exists(DbxPath path) throws DbxException {
        DbxFileInfo info = mNativeFileSystem.getFileInfo(path);
        return null != info;
    }

    /**
     * @param path Path to check.
     * @return {@code True} iff the path currently exists and is a file.
     * @throws DbxException
     */
    public boolean isFile(DbxPath path) throws DbxException {
        DbxFileInfo info = mNativeFileSystem.getFileInfo(path);
        // A missing path returns false rather than throwing.
        return null != info && !info.isFolder;
    }

    /**
     * @param path Path to check.
     * @return {@code True} iff the path currently exists and is a folder.
     * @throws DbxException
     */
    public boolean isFolder(DbxPath path) throws DbxException {
        DbxFileInfo info = mNativeFileSystem.getFileInfo(path);
        return null != info && info.isFolder;
    }

    /**
     * Open an existing file for reading.  This is equivalent to
     * {@link #open(DbxPath, CreatePref, RevPref) open(path, OPEN_EXISTING,
     * PREFER_CACHED)}.
     *
     * @param path Path of the file to open.
     * @return The opened file.
     * @throws DbxException
     */
    public DbxFile open(DbxPath path) throws DbxException {
        return open(path, CreatePref.OPEN_EXISTING, RevPref.PREFER_CACHED);
    }

    /**
     * Create a new file.  This is equivalent to
     * {@link #open(DbxPath, CreatePref, RevPref) open(path, CREATE_NEW,
     * PREFER_CACHED)}.
     *
     * @param path The path of the file to create.
     * @return The opened file.
     * @throws DbxException
     */
    public DbxFile create(DbxPath path) throws DbxException {
        return open(path, CreatePref.CREATE_NEW, RevPref.PREFER_CACHED);
    }

    /**
     * Open a file for reading.
     *
     * @param path The path of the file to open.
     * @param cp Rules for creating a file if one doesn't already exist.
     * @param rp Preference for using cached contents versus getting the latest
     *           revision from the server.
     * @return The opened file.
     * @throws DbxException
     */
    DbxFile open(DbxPath path, CreatePref cp, RevPref rp) throws DbxException {
        // The create and revision preferences are folded into one native flag word; see
        // makeFileOpenFlags.
        return new DbxFile(mNativeFileSystem, path, makeFileOpenFlags(cp, rp));
    }

    /**
     * Open an existing image file to get a thumbnail.  The thumbnail contents will be the resized image.
     *
     * @param path The path of the image file to get a thumbnail for.
     * @param size Size of the thumbnail to create.
     * @param format Image format of the thumbnail.
     * @return The opened file.
     * @throws DbxException
     */
    public DbxFile openThumbnail(DbxPath path, ThumbSize size, ThumbFormat format) throws DbxException {
        // Size and format flags are combined into one open-flag word; see makeThumbnailOpenFlags.
        return new DbxFile(mNativeFileSystem, path, makeThumbnailOpenFlags(size, format));
    }

    /**
     * Create the given folder and any missing parents.
     *
     * @param folderPath The path of the folder to create.
     * @throws DbxException
     */
    public void createFolder(DbxPath folderPath) throws DbxException {
        mLog.d(TAG, "Creating folder: " + folderPath.log());
        mNativeFileSystem.createFolders(folderPath);
    }

    /**
     * Recursively delete the given path.
     *
     * @param path The path of the file/folder to delete.
     * @throws DbxException
     */
    public void delete(DbxPath path) throws DbxException {
        mLog.d(TAG, "Deleting: " + path.log());
        mNativeFileSystem.recursiveDelete(path);
    }

    /**
     * Move a file or folder to a new location.  The source may be a file or a folder.
     *
     * @param oldPath The original path.
     * @param newPath The target path.
     * @throws DbxException
     */
    public void move(DbxPath oldPath, DbxPath newPath) throws DbxException {
        mLog.d(TAG, "Moving: " + oldPath.log() + " -> " + newPath.log());
        mNativeFileSystem.recursiveMove(oldPath, newPath);
    }

    /**
     * Fetches a share link URL for a file.
     *
     * @param path The path of the file to fetch a URL for.
     * @param shorten Whether or not to shorten the resulting URL.
     * @throws DbxException
     */
    public URL fetchShareLink(DbxPath path, boolean shorten)
        throws DbxException
    {
        mLog.d(TAG, "Fetching share link: " + path.log());
        return mNativeFileSystem.fetchShareLink(path, shorten);
    }

    /**
     * Runs for the initial status in the constructor and then on every native status change.
     */
    private void syncStatusCallback(NativeFileSystem nativeFileSystem) {
        // Update the activity tracker from the current sync status.
        synchronized (mStatusUpdateLock) {
            try {
                DbxSyncStatus status = nativeFileSystem.getSyncStatus();

                // Track the "activity" for the service: foreground while anything is in progress,
                // background while sync is active, otherwise idle.
                DbxSyncService.ActivityTracker.State newState = DbxSyncService.ActivityTracker.State.IDLE;
                // In-progress transfers outrank a merely active sync: FOREGROUND beats BACKGROUND,
                // and IDLE is the default.
                if (status.anyInProgress()) {
                    newState = DbxSyncService.ActivityTracker.State.FOREGROUND;
                } else if (status.isSyncActive) {
                    newState = DbxSyncService.ActivityTracker.State.BACKGROUND;
                }

                mActivityTracker.setState(newState);
            }
            catch (DbxException ex) {
                // A failure to read the status is only logged; listeners are still notified below.
                mLog.e(TAG, "Failed to get sync status in callback.", ex);
            }
            catch (DbxRuntimeException.Shutdown ex) {
                // A change already on its way when the file system shut down has nothing to report.
                return;
            }
        }

        // The iterator is taken now, and a copy-on-write set iterator is a snapshot, so listeners
        // added or removed before the post runs do not change who is called.
        final Iterator<SyncStatusListener> postListeners = mSyncStatusListeners.iterator();

        CoreAndroidUtil.postUserCallback(new Runnable() {
            public void run() {
                while (postListeners.hasNext()) {
                    postListeners.next().onSyncStatusChange(DbxFileSystem.this);
                }
            }
        });
    }

    private void pathCallback(NativeFileSystem.PathListenerKey key) {
        // Call any of the listeners.
        final Runnable postRunnable;
        synchronized (this) {
            // The iterator is taken under the lock because mPathListeners is a plain HashMap. A
            // change already on its way when the key's last listener was removed finds no set.
            final Set<PathListener> listeners = mPathListeners.get(key);
            if (null == listeners) return;
            final Iterator<PathListener> postListeners = listeners.iterator();
            final DbxPath postPath = key.path;
            final PathListener.Mode postMode = fromNativePathListenerMode(key.nativeMode);

            postRunnable = new Runnable() {
                public void run() {
                    while (postListeners.hasNext()) {
                        postListeners.next().onPathChange(DbxFileSystem.this, postPath, postMode);
                    }
                }
            };
        }

        // Posted outside the lock so user callbacks never run while this object is locked.
        CoreAndroidUtil.postUserCallback(postRunnable);
    }

    /**
     * The native mode codes are the PathListenerKey.MODE_PATH_* constants and must match
     * fromNativePathListenerMode exactly, or path callbacks would report the wrong mode.
     */
    private int toNative(PathListener.Mode mode) {
        switch (mode) {
            case PATH_ONLY:
                return NativeFileSystem.PathListenerKey.MODE_PATH_ONLY;
            case PATH_OR_CHILD:
                return NativeFileSystem.PathListenerKey.MODE_PATH_AND_CHILDREN;
            case PATH_OR_DESCENDANT:
                return NativeFileSystem.PathListenerKey.MODE_PATH_AND_DESCENDANTS;
            default:
                throw mLog.logAndThrow(TAG, new DbxRuntimeException.IllegalArgument("Unhandled PathListener.Mode: " + mode));
        }
    }

    /**
     * Reverses toNative. Any other code is logged and thrown as an illegal argument.
     */
    private PathListener.Mode fromNativePathListenerMode(int nativeMode) {
        switch (nativeMode) {
            case NativeFileSystem.PathListenerKey.MODE_PATH_ONLY:
                return PathListener.Mode.PATH_ONLY;
            case NativeFileSystem.PathListenerKey.MODE_PATH_AND_CHILDREN:
                return PathListener.Mode.PATH_OR_CHILD;
            case NativeFileSystem.PathListenerKey.MODE_PATH_AND_DESCENDANTS:
                return PathListener.Mode.PATH_OR_DESCENDANT;
            default:
                throw mLog.logAndThrow(TAG, new DbxRuntimeException.IllegalArgument("Unhandled native path listener mode: " + nativeMode));
        }
    }

    private int makeFileOpenFlags(CreatePref cp, RevPref rp) {
        // Default flags mean: open an existing file only, and prefer the cached revision.
        int flags = 0;

        switch (cp) {
            case OPEN_EXISTING:
                break;
            case CREATE_NEW:
                flags |= NativeFileSystem.FILE_OPEN_CREATE_EXCL;
                break;
            case OPEN_OR_CREATE:
                flags |= NativeFileSystem.FILE_OPEN_CREATE;
                break;
            default:
                throw mLog.logAndThrow(TAG, new DbxRuntimeException.IllegalArgument(
                        "Unknown CreatePref value."));
        }

        // PREFER_CACHED adds no bit, so OPEN_EXISTING with PREFER_CACHED gives flags of 0.
        switch (rp) {
            case PREFER_LATEST:
                flags |= NativeFileSystem.FILE_OPEN_PREFER_LATEST;
                break;
            case PREFER_CACHED:
                break;
            default:
                throw mLog.logAndThrow(TAG, new DbxRuntimeException.IllegalArgument(
                        "Unknown CreatePref value."));
        }

        return flags;
    }

    private int makeThumbnailOpenFlags(ThumbSize sz, ThumbFormat fmt) {
        int flags = 0;

        // Exactly one size bit and one format bit are set, so each call builds one combined value.
        switch (sz) {
            case XS:
                flags |= NativeFileSystem.FILE_OPEN_THUMB_XS;
                break;
            case S:
                flags |= NativeFileSystem.FILE_OPEN_THUMB_S;
                break;
            case M:
                flags |= NativeFileSystem.FILE_OPEN_THUMB_M;
                break;
            case L:
                flags |= NativeFileSystem.FILE_OPEN_THUMB_L;
                break;
            case XL:
                flags |= NativeFileSystem.FILE_OPEN_THUMB_XL;
                break;
            default:
                throw mLog.logAndThrow(TAG, new DbxRuntimeException.IllegalArgument("Unknown ThumbSize value."));
        }

        switch (fmt) {
            case JPG:
                flags |= NativeFileSystem.FILE_OPEN_THUMB_JPG;
                break;
            case PNG:
                flags |= NativeFileSystem.FILE_OPEN_THUMB_PNG;
                break;
            default:
                throw mLog.logAndThrow(TAG, new DbxRuntimeException.IllegalArgument("Unknown ThumbFormat value."));
        }

        return flags;
    }

    @Override
    CoreClient.Factory<? extends CoreClient> getFactory() {
        return FACTORY;
    }
}
