package com.dropbox.sync.android;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wrapper for the native sync client of a file system.
 *
 * @exclude
 */
class NativeFileSystem extends NativeClientBase {
	/**
	 * Tag used for every log line and callback error report from this class.
	 */
	private static final String TAG = NativeFileSystem.class.getName();
	static
	{
		// The library must be loaded before nativeClassInit or any other native method of this
		// class runs.
		NativeLib.ensureLoaded();
		nativeClassInit();
	}

	/**
	 * Options for the native client, passed to it as bits of {@link Config#flags}.
	 */
	enum ClientFlags {
		/** Fetch metadata of folders only as they are listed. */
		PARTIAL_METADATA(1),
		/** Access the whole of the user's files, not only the app's folder. */
		ALLOW_FULL_DROPBOX(2);

		/**
		 * Each bit is a separate power of two, so OR-ing a set loses nothing: both flags together
		 * give 3.
		 */
		final int nativeBit;

		ClientFlags(int nativeBit) {
			this.nativeBit = nativeBit;
		}
	}
	/**
	 * checkFileHandle rejects only this value. Any other long is handed to native code as is.
	 */
	public static final long INVALID_FILE_HANDLE = -1;
	public static final String TEMP_FILE_EXT = ".dbxtmp";
	
	
	// Flags passed to the native open call; the values must match the native definitions.
	public static final int FILE_OPEN_PREFER_LATEST = 4;
	/**
	 * FILE_OPEN_CREATE_EXCL (3) includes this bit, so testing flags & FILE_OPEN_CREATE is true for
	 * both.
	 */
	public static final int FILE_OPEN_CREATE = 1;
	public static int FILE_OPEN_CREATE_EXCL = 3;
	public static int FILE_OPEN_THUMB_XS = 8;
	public static int FILE_OPEN_THUMB_S = 16;
	public static int FILE_OPEN_THUMB_M = 24;
	public static int FILE_OPEN_THUMB_L = 32;
	/**
	 * The sizes are values in bits 3 to 5, not single bits: M (24) is XS|S, and L|XS (40) equals
	 * XL. Compare (flags & FILE_OPEN_THUMB_SIZE_MASK) to a size with ==, not with a bit test.
	 */
	public static int FILE_OPEN_THUMB_XL = 40;
	/**
	 * 8|16|24|32|40 equals 56, because 24 and 40 are already made of the 8, 16 and 32 bits. Any
	 * size value ANDed with 56 therefore returns itself.
	 */
	public static int FILE_OPEN_THUMB_SIZE_MASK = FILE_OPEN_THUMB_XS | FILE_OPEN_THUMB_S | FILE_OPEN_THUMB_M | FILE_OPEN_THUMB_L | FILE_OPEN_THUMB_XL;
	/**
	 * JPG is the absence of the PNG bit, so it cannot be detected on its own in a flag value.
	 */
	public static int FILE_OPEN_THUMB_JPG = 0;
	/**
	 * 64 lies above the size bits, so a size and a format combine without overlap: THUMB_M|PNG is
	 * 24 + 64 = 88.
	 */
	public static int FILE_OPEN_THUMB_PNG = 64;
	public static int FILE_OPEN_THUMB_FORMAT_MASK = FILE_OPEN_THUMB_PNG;
	
	/**
	 * Key used to identify listeners added with
	 * {@link #setPathListener}.
	 *
	 * @see PathListener#onPathChange(PathListenerKey)
	 */
	public static final class PathListenerKey {
		public final DbxPath path;
		
		/**
		 * Listen for changes to the path itself only.
		 */
		public static final int MODE_PATH_ONLY = 0;

		/**
		 * Listen for changes to the path and its immediate children.
		 */
		public static final int MODE_PATH_AND_CHILDREN = 1;

		/**
		 * Listen for changes to the path and all its descendants.
		 */
		public static final int MODE_PATH_AND_DESCENDANTS = 2;
		
		/**
		 * Modes are contiguous from 0 to 2, so a range check is enough to validate them.
		 */
		private static int MIN_MODE = MODE_PATH_ONLY;
		private static int MAX_MODE = MODE_PATH_AND_DESCENDANTS;
		/**
		 * See <code>MODE_PATH_*</code> constants.
		 */
		public final int nativeMode;

		/**
		 * @param path Must be non-null.
		 * @param nativeMode Must be one of the MODE_PATH_* constants.
		 */
		PathListenerKey(DbxPath path, int nativeMode) {
			// equals and hashCode dereference path, so it must be non-null.
			if (null == path) {
				throw new NullPointerException("path shouldn't be null.");
			}
			this.path = path;
			
			// The native mode is also validated for keys built from native callbacks, so an
			// unknown mode throws there instead of matching nothing.
			if (nativeMode < MIN_MODE || nativeMode > MAX_MODE) {
				throw new IllegalArgumentException("nativeMode must be in the range [" + 
						MIN_MODE + "," + MAX_MODE + "]" + ", got " + nativeMode + ".");
			}
			this.nativeMode = nativeMode;
		}
		
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof PathListenerKey)) return false;
			
			PathListenerKey other = (PathListenerKey) o; 
			
			// The key is used as a map key. Two keys for the same path in different modes are
			// different listeners.
			return path.equals(other.path)
			    && nativeMode == other.nativeMode;
		}
		
		@Override
        public int hashCode() {
		    // Any odd primes will do.
			int result = 17;
			result = 31 * result + path.hashCode();
			// The mode is added as is. MODE_PATH_ONLY (0) adds nothing, and keys for the same path
			// still differ by mode.
			result = 31 * result + nativeMode;
			return result;
        }
	}
	
	public interface FileListener {
		/**
		 * @see NativeFileSystem#setFileListener
		 */
		public void onFileChange();
	}
	
	public interface PathListener {
		/**
		 * @param key Object created when the callback was set.
		 * The {@link PathListenerKey#path <code>key.path</code>} is the path to the folder or file being changed.
		 * If a {@link PathListenerKey#nativeMode <code>key.nativeMode</code>} is
		 * {@link PathListenerKey#MODE_PATH_AND_DESCENDANTS <code>MODE_PATH_AND_DESCENDANTS</code>}, than descendants of <code>key.path</code> have changed. 
		 * Use {@link NativeFileSystem#listFolder} to inspect the state.
		 * @see NativeFileSystem#setPathListener
		 */
		public void onPathChange(PathListenerKey key);
	}
	
	private static native void nativeClassInit();

	/**
	 * Static, because the constructor calls it as an argument to super, before the instance
	 * exists.
	 */
	private static native long nativeGetRunFuncs();

	/**
	 * Each instance native after this one takes the client handle first. The public wrappers check
	 * that the client is initialized before they pass mCliHandle.
	 */
	private native long nativeInit(long dbxNativeAppHandle, Config config) throws DbxException;
	private native void nativeDeinit(long cliHandle, boolean clearUserStateData);
	private native void nativeFree(long cliHandle);

	private native long nativeGetFileCacheSize(long cliHandle) throws DbxException;
	private native long nativeGetMaxFileCacheSize(long cliHandle) throws DbxException;
	private native void nativeSetMaxFileCacheSize(long cliHandle, long maxBytes) throws DbxException;

	private native boolean nativeHasSynced(long cliHandle);
	private native void nativeAwaitFirstSync(long cliHandle) throws DbxException;
	private native void nativeSyncNowAndWait(long cliHandle) throws DbxException;
	/**
	 * Native code builds the returned status by calling createStatus on the builder it is given.
	 */
	private native DbxSyncStatus nativeGetSyncStatus(long cliHandle, SyncStatusBuilder statusBuilder) throws DbxException;

	private native void nativeSetOrClearSyncStatusCallback(long cliHandle, boolean doIt);
	private native void nativeSetOrClearPathCallback(long cliHandle, long pathHandle, int nativeMode, boolean doIt);
	private native void nativeSetOrClearFileCallback(long cliHandle, long fileHandle, boolean doIt);

	/**
	 * Native code calls addMetadata on the builder once per child.
	 */
	private native void nativeListFolder(long cliHandle, long pathHandle, MetadataBuilder metaBuilder) throws DbxException;
	private native DbxFileInfo nativeGetFileInfoFromPath(long cliHandle, long pathHandle, MetadataBuilder metaBuilder) throws DbxException;
	
	private native DbxFileInfo nativeGetFileInfoFromHandle(long cliHandle, long fileHandle, MetadataBuilder metaBuilder) throws DbxException;
	private native DbxFileStatus nativeGetFileStatus(long cliHandle, long fileHandle, FileStatusBuilder fragBuilder, boolean gentle) throws DbxException;

	private native long nativeOpenFile(long cliHandle, long filePathHandle, int flags) throws DbxException;

	private native void nativeCloseFile(long cliHandle, long fileHandle) throws DbxException;
	private native boolean nativeUpdateFile(long cliHandle, long fileHandle) throws DbxException;

	private native void nativeAwaitFileReady(long cliHandle, long fileHandle) throws DbxException;

	/** @return A full path to the read-only native cached file. */
	private native String nativeReadFile(long cliHandle, long fileHandle) throws DbxException;
	private native void nativeReadFileRelease(long cliHandle, long fileHandle) throws DbxException;
	/**
	 * When isMove is true, native code may take over the file at localPath rather than copy it.
	 */
	private native void nativeWriteFile(long cliHandle, long fileHandle, String localPath, boolean isMove) throws DbxException;

	private native void nativeCreateFolders(long cliHandle, long dbxPathHandle) throws DbxException;

	private native void nativeRecursiveDelete(long cliHandle, long dbxPathHandle) throws DbxException;
	private native void nativeRecursiveMove(long cliHandle, long srcPathHandle, long dstPathHandle) throws DbxException;
	private native String nativeFetchShareLink(long cliHandle, long dbxPathHandle, boolean shortLink) throws DbxException;
 
	static class Config extends BaseConfig {
		public final long cacheSizeLimit;
		/**
		 * The {@link ClientFlags} bits.
		 */
		public final int flags;
		Config(File cacheRootDir, long cacheSizeLimit, EnumSet<ClientFlags> flags) {
			super(cacheRootDir);
			
			// Zero passes this check. Only negative limits are rejected.
			if (cacheSizeLimit < 0) {
				throw new IllegalArgumentException("Cache size limit must be non-negative: " + cacheSizeLimit);
			}
			this.cacheSizeLimit = cacheSizeLimit;
			int bits = 0;
			// flags must be non-null. An empty set gives 0, and both flags together give 1 | 2 =
			// 3.
			for (ClientFlags flag : flags) {
				bits |= flag.nativeBit;
			}
			this.flags = bits;
		}
	}

	/**
	 * Guarded by this object's monitor, like the two listener maps below.
	 */
	private SyncStatusListener mSyncStatusListener = null;
	/**
	 * Map a path to a listener to the path.
	 */
	private final Map<PathListenerKey, PathListener> mPathListeners = new HashMap<PathListenerKey, PathListener>();
	/**
	 * Map of a file handle to a listener to the content of that file.
	 */
	private final Map<Long, FileListener> mFileListeners = new HashMap<Long, FileListener>();

	/**
	 * @exclude
	 */
	public interface SyncStatusListener {
		public void onSyncStatusChange();
	}
	
	/**
	 * @param nativeApp
	 * @param cacheDir
	 * @param flags Options for the native client.
	 * @throws DbxException
	 */
	NativeFileSystem(NativeApp nativeApp, File cacheDir, EnumSet<ClientFlags> flags) throws DbxException {
		// Every file system starts with DbxConfig.UNLIMITED_CACHE_SIZE. setMaxFileCacheSize
		// changes the limit later.
		super(nativeApp, new Config(cacheDir, DbxConfig.UNLIMITED_CACHE_SIZE, flags), nativeGetRunFuncs());
	}

	@Override
	protected long doNativeInitialize(NativeApp nativeApp, BaseConfig config) throws DbxException {
		// The cast holds because the constructor passes only a Config.
		return nativeInit(nativeApp.getNativeHandle(), (Config) config);
	}

	/**
	 * Runs under the lock as the client is deinitialized, so callbacks see no listeners from now
	 * on.
	 */
	@Override
	protected void doClearStateOnDeinit(boolean clearUserStateData) {
		// Drop any listeners as early as possible.
		mSyncStatusListener = null;
		mPathListeners.clear();
		mFileListeners.clear();
	}

	@Override
	protected void doNativeDeinitialize(long cliHandle, boolean clearUserStateData) {
		nativeDeinit(cliHandle, clearUserStateData);
	}

	@Override
	protected void doNativeFree(long cliHandle) {
		nativeFree(cliHandle);
	}

	/**
	 * @return A temporary file with the specified prefix in the native library's temp folder.
	 */
	public File createTempFile(String prefix) throws IOException {
		// The file is created on disk and is not deleted here. The caller removes it or hands it
		// to writeFile.
		return File.createTempFile(prefix, TEMP_FILE_EXT, getApp().getNativeLib().getTempDir());
	}

	/**
	 * Sets a single <code>SyncStatusListener</code> for status changes   This can be <code>null</code> to clear the listener.
	 * If this Client has already been deinitialized, this does nothing.
	 * @param l
	 */
	public synchronized void setSyncStatusListener(final SyncStatusListener l) {
		// After shutdown, a listener change is dropped without error, unlike the methods that call
		// checkInitialized.
		if (!isInitialized()) {
			return;
		}
		mSyncStatusListener = l;
		// Native code is told on every call, even when the same listener is set again or one is
		// cleared twice.
		nativeSetOrClearSyncStatusCallback(mCliHandle, null != l);
	}

	/** 
	 * Adds or clears a <code>PathListener</code> for changes on
	 * the path in the mode given by the key.
	 * @param key A NativeFileSystem.PathListenerKey to specify the
	 * path and mode.
	 * @param listener Can be null to clear the listener.
	 * If this Client has already been deinitialized, this does nothing.
	 */
	public synchronized void setPathListener(PathListenerKey key, PathListener listener) {
		if (!isInitialized()) {
			return;
		}
		
		// Native code is told only when a key is added or removed. Replacing the listener for an
		// existing key only swaps the map value.
		boolean doNativeUpdate = false;
	
		if (null == listener) {
			if (null != mPathListeners.remove(key)) {
				doNativeUpdate = true;
			}
		}
		else if (null == mPathListeners.put(key, listener)) {
			doNativeUpdate = true;
		}
		
		if (doNativeUpdate) {
			nativeSetOrClearPathCallback(mCliHandle, key.path.getNativeHandle(), key.nativeMode, null != listener);
		}
	}
	
	/**
	 * @return true One sync has happened since this constructor.
	 * @throws DbxException
	 */
	public boolean hasSynced() throws DbxException {
		checkInitialized();
		return nativeHasSynced(mCliHandle);
	}

	/**
	 * Waits until one sync has happened.
	 * 
	 * @throws DbxException
	 */
	public void awaitFirstSync() throws DbxException {
		checkInitialized();
		nativeAwaitFirstSync(mCliHandle);
	}

	/**
	 * Sync the local copy right away, returns after the client has synced.
	 * @throws DbxException
	 */
	public void syncNowAndWait() throws DbxException {
		checkInitialized();
		nativeSyncNowAndWait(mCliHandle);
	}

	/**
	 * @return the current sync status.
	 */
	public DbxSyncStatus getSyncStatus() throws DbxException {
		checkInitialized();
		// A new builder is passed each call, and native code uses it to construct the returned
		// status.
		return nativeGetSyncStatus(mCliHandle, new SyncStatusBuilder());
	}

	/**
	 * @return the size in bytes of the cached files, not counting those waiting to upload.
	 */
	public long getFileCacheSize() throws DbxException {
		checkInitialized();
		return nativeGetFileCacheSize(mCliHandle);
	}

	/**
	 * @return the cache size limit in bytes; 0 means no limit.
	 */
	public long getMaxFileCacheSize() throws DbxException {
		checkInitialized();
		return nativeGetMaxFileCacheSize(mCliHandle);
	}

	public void setMaxFileCacheSize(long maxBytes) throws DbxException {
		checkInitialized();
		nativeSetMaxFileCacheSize(mCliHandle, maxBytes);
	}

	/**
	 * Gets the metadata for each item in a folder.
	 *
	 * @param dbxPath a full path relative to the user's root.
	 * @return metadata - one for each item in the folder.
	 * @throws DbxException
	 *
	 */
	public List<DbxFileInfo> listFolder(DbxPath dbxPath) throws DbxException {
		checkInitialized();
		MetadataBuilder mb = new MetadataBuilder();
		// Native code fills the builder through addMetadata, once per child. An empty folder
		// yields an empty list.
		nativeListFolder(mCliHandle, dbxPath.getNativeHandle(), mb);
		// Returns the builder's own list, not a copy, and each call has a fresh builder.
		return mb.mMetadata;
	}

	/**
	 * Gets the metadata for a file or folder.
	 *
	 * @param dbxPath a full path relative to the user's root.
	 * @throws DbxException
	 */
	public DbxFileInfo getFileInfo(DbxPath dbxPath) throws DbxException {
		checkInitialized();
		// Native code builds the returned info through the builder's createMetadata.
		return nativeGetFileInfoFromPath(mCliHandle, dbxPath.getNativeHandle(), new MetadataBuilder());
	}

	/**
	 * Gets the status record for an open file.
	 * @param dbxFileHandle Must not be <code>INVALID_FILE_HANDLE</code>.
	 * @throws IllegalArgumentException If the handle is invalid.
	 */
	public DbxFileStatus getFileStatus(long dbxFileHandle) throws DbxException {
		checkInitialized();
		checkFileHandle(dbxFileHandle);
		// The false flag asks about the currently opened version. getNewerFileStatus passes true.
		return nativeGetFileStatus(mCliHandle, dbxFileHandle, new FileStatusBuilder(), false);
	}

	/**
	 * Like <code>getFileStatus</code>, but asks for the status of a newer version of the file.
	 * @throws IllegalArgumentException If the handle is invalid.
	 */
	public DbxFileStatus getNewerFileStatus(long dbxFileHandle) throws DbxException {
		checkInitialized();
		checkFileHandle(dbxFileHandle);
		return nativeGetFileStatus(mCliHandle, dbxFileHandle, new FileStatusBuilder(), true);
	}

	/**
	 * Adds a listener to the contents of node identified by fileHandle.
	 * @param l Can be null to clear the listener.
	 * If this Client has already been deinitialized, this does nothing.
	 * @throws IllegalArgumentException If the handle is invalid.
	 */
	public synchronized void setFileListener(long fileHandle, FileListener l) {
		if (!isInitialized()) {
			return;
		}
		// Checked after isInitialized, so after shutdown even an invalid handle returns quietly.
		checkFileHandle(fileHandle);
		boolean doNativeUpdate = false;
		// Keyed by the boxed handle. Long compares by value, so any boxing of the same handle
		// finds the entry.
		if (null == l) {
			if (null != mFileListeners.remove(fileHandle)) {
				doNativeUpdate = true;
			}
		} else if (null == mFileListeners.put(fileHandle, l)) {
			doNativeUpdate = true;
		}
		if (doNativeUpdate) {
			nativeSetOrClearFileCallback(mCliHandle, fileHandle, null != l);
		}
	}
	
	/**
	 * Example: FILE_OPEN_CREATE (1) gives 1 & 120 = 0, so it returns false. THUMB_M|PNG (88) gives
	 * 88 & 120 = 88, so it returns true. A flag value with a JPG format but no size bits returns
	 * false.
	 */
	static boolean isOpenThumbFlags(int flags) {
		return 0 != (flags & (FILE_OPEN_THUMB_SIZE_MASK | FILE_OPEN_THUMB_FORMAT_MASK));
	}

	/**
	 * Returns a handle for the other file methods. The caller closes it with closeFileHandle.
	 */
	public long openFileHandle(DbxPath path, int flags) throws DbxException {
		checkInitialized();
		// The flags are passed through unchecked. The returned handle is what the other file
		// methods take.
		return nativeOpenFile(mCliHandle, path.getNativeHandle(), flags);
	}

	public void closeFileHandle(long dbxFileHandle) throws DbxException {
		checkInitialized();
		checkFileHandle(dbxFileHandle);
		nativeCloseFile(mCliHandle, dbxFileHandle);
	}

	/**
	 * @param dbxFileHandle Must not be <code>INVALID_FILE_HANDLE</code>.
	 * @return the result reported by native code for the update.
	 * @throws DbxException
	 */
	public boolean updateFileHandle(long dbxFileHandle) throws DbxException {
		checkInitialized();
		checkFileHandle(dbxFileHandle);
		return nativeUpdateFile(mCliHandle, dbxFileHandle);
	}

	/**
	 * Gets metadata for an open file handle.
	 * @param dbxFileHandle Must not be <code>INVALID_FILE_HANDLE</code>.
	 * @throws IllegalArgumentException If the handle is invalid.
	 */
	public DbxFileInfo getFileInfo(long dbxFileHandle) throws DbxException {
		checkInitialized();
		checkFileHandle(dbxFileHandle);
		return nativeGetFileInfoFromHandle(mCliHandle, dbxFileHandle, new MetadataBuilder());
	}

	/**
	 * Wait for any syncing to finish for this file.
	 * @param dbxFileHandle -- must not be INVALID_FILE_HANDLE
	 * @throws DbxException
	 */
	public void awaitFileReady(long dbxFileHandle) throws DbxException {
		checkInitialized();
		checkFileHandle(dbxFileHandle);
		nativeAwaitFileReady(mCliHandle, dbxFileHandle);
	}

	/**
	 * Returns the local read-only file for the open file handle.
	 * Release it with {@link #closeReadFile}.
	 *
	 * @param dbxFileHandle -- must not be INVALID_FILE_HANDLE
	 */
	public File getReadFile(long dbxFileHandle) throws DbxException {
		checkInitialized();
		checkFileHandle(dbxFileHandle);
		// The path names a cache file owned by native code. It stays valid until closeReadFile is
		// called for the same handle.
		return new File(nativeReadFile(mCliHandle, dbxFileHandle));
	}

	public void closeReadFile(long dbxFileHandle) throws DbxException {
		checkInitialized();
		checkFileHandle(dbxFileHandle);
		nativeReadFileRelease(mCliHandle, dbxFileHandle);
	}

	/**
	 * Writes a file for a given file handle.
	 * @param dbxFileHandle -- must not be INVALID_FILE_HANDLE
	 * @param inFile -- must not be null
	 * @param shouldStealFile Should the method steal the file for internal use or should it treat the file as read-only?
	 */
	public void writeFile(long dbxFileHandle, File inFile, boolean shouldStealFile) throws DbxException {
		checkInitialized();
		checkFileHandle(dbxFileHandle);
		// When shouldStealFile is true, native code may move inFile into its cache instead of
		// copying it.
		nativeWriteFile(mCliHandle, dbxFileHandle, inFile.getPath(), shouldStealFile);
	}

	/**
	 * Recursively create a folder and it's parents.
	 * @param dbxFolderPath
	 * @throws DbxException
	 */
	public void createFolders(DbxPath dbxFolderPath) throws DbxException {
		checkInitialized();
		nativeCreateFolders(mCliHandle, dbxFolderPath.getNativeHandle());
	}
	
	/**
	 * Recursively delete a folder and all its contents.
	 * @param dbxPath
	 * @throws DbxException
	 */
	public void recursiveDelete(DbxPath dbxPath) throws DbxException {
		checkInitialized();
		nativeRecursiveDelete(mCliHandle,  dbxPath.getNativeHandle());
	}

	/** 
	 * Move entry at oldPath to be at newPath.
	 * @throws DbxException
	 */
	public void recursiveMove(DbxPath oldPath, DbxPath newPath) throws DbxException {
		checkInitialized();
		nativeRecursiveMove(mCliHandle, oldPath.getNativeHandle(), newPath.getNativeHandle());
	}
	
	/**
	 * Gets the share url for an entry.
	 * @param dbxPath
	 * @param shortened If true, asks for a shortened url.
	 * @throws DbxException
	 */
	public URL fetchShareLink(DbxPath dbxPath, boolean shortened) throws DbxException {
		checkInitialized();
		String strUrl = nativeFetchShareLink(mCliHandle, dbxPath.getNativeHandle(), shortened);
		// The string comes from native code, so a parse failure is reported as a server error
		// rather than a MalformedURLException.
		try {
			return new URL(strUrl);
		} catch (MalformedURLException e) {
			// If it didn't parse, the server is returning a bogus link.
			throw new DbxException.Server("fetchShareLink - Server returned illegal URL: " + strUrl, null);
		}
	}
	
	/**
	 * Throw an exception if something has been deinitialized and thus we shouldn't do anything.
	 */
	void checkInitialized() {
		if (!isInitialized()) {
			// Shutdown is unchecked, so every method can call this without declaring it.
			throw new DbxRuntimeException.Shutdown("File system has been shut down.", null);
		}
	}

	/**
	 * Only INVALID_FILE_HANDLE is rejected. Other values go to native code unchecked.
	 */
	private static void checkFileHandle(long handle) {
		if (INVALID_FILE_HANDLE == handle) {
			throw new IllegalArgumentException("Invalid file handle.");
		}
	}
	
	/**
	 * Called from native code to inform a change occurred with sync.
	 */
	private void syncStatusCallback() {
		try
		{
			// The listener is read under the monitor and called outside it. Other threads can then
			// change listeners while it runs, and a listener cleared after the read still gets
			// this one call.
			SyncStatusListener l = null;
			synchronized (this) {
				l = mSyncStatusListener;
			}
			if (null != l)
				l.onSyncStatusChange();
		}
		catch (RuntimeException e)
		{
			// These catch blocks don't rethrow, unlike the builders below, so no exception goes
			// back from here into native code.
			CoreAssert.uncaughtExceptionInCallback(e, mLog, TAG);
		}
		// An Error is recommended as a signal for a VM to terminate, so we need to catch it separately.
		catch (Error e)
		{
			CoreAssert.uncaughtExceptionInCallback(e, mLog, TAG);
		}
	}

	/**
	 * Called from the native code to inform a path changed.
	 * @param dbxPathHandle
	 * @param nativeMode
	 */
	private void pathCallback(long dbxPathHandle, int nativeMode) {
		try
		{
			// The key is rebuilt from the native path and mode, and it matches a registered key
			// through equals and hashCode.
			DbxPath dbxPath = new DbxPath(dbxPathHandle);
			// An out-of-range native mode throws IllegalArgumentException here, and the catch
			// below handles it.
			PathListenerKey key = new PathListenerKey(dbxPath, nativeMode);
			PathListener l = null;
			synchronized (this) {
				l = mPathListeners.get(key);
			}
			if (null != l) {
				l.onPathChange(key);
			}
		}
		catch (RuntimeException e)
		{
			CoreAssert.uncaughtExceptionInCallback(e, mLog, TAG);
		}
		// An Error is recommended as a signal for a VM to terminate, so we need to catch it separately.
		catch (Error e)
		{
			CoreAssert.uncaughtExceptionInCallback(e, mLog, TAG);
		}
	}

	/**
	 * Called from the native code to inform a file changed.
	 * @param dbxFileHandle
	 */
	private void fileCallback(long dbxFileHandle) {
		try
		{
			FileListener l = null;
			synchronized (this) {
				// The native handle is boxed to a Long, which matches the key stored by
				// setFileListener by value.
				l = mFileListeners.get(dbxFileHandle);
			}
			if (null != l) {
				l.onFileChange();
			}
		}
		catch (RuntimeException e)
		{
			CoreAssert.uncaughtExceptionInCallback(e, mLog, TAG);
		}
		// An Error is recommended as a signal for a VM to terminate, so we need to catch it separately.
		catch (Error e)
		{
			CoreAssert.uncaughtExceptionInCallback(e, mLog, TAG);
		}
	}

	private void throwNativeException(String context, int errorDomain, String errorMessage) throws DbxException {
		// rethrow throws the exception with its own type, checked or not.
		NativeLib.exceptionFrom(context, errorDomain, errorMessage, null).rethrow();
	}

	private class MetadataBuilder {
		/**
		 * listFolder returns this list itself, in the order native code added entries.
		 */
		public final ArrayList<DbxFileInfo> mMetadata = new ArrayList<DbxFileInfo>();
		public MetadataBuilder() {
		}
		public void addMetadata(long nativePathHandle, boolean isFolder, long size, long lastModified,
				long clientMtime, boolean hasThumb, String iconName) 
		{
			try
			{
				// Native code calls this once per child. The list keeps the order of those calls.
				mMetadata.add(createMetadata(nativePathHandle, isFolder, size, lastModified, clientMtime, hasThumb, iconName));
			}
			catch (RuntimeException e)
			{
				// Unlike the listener callbacks, the builders log and rethrow, so the native call
				// that invoked them fails.
				CoreAssert.uncaughtExceptionInCallback(e, mLog, TAG);
				throw e;
			}
			// An Error is recommended as a signal for a VM to terminate, so we need to catch it separately.
			catch (Error e)
			{
				CoreAssert.uncaughtExceptionInCallback(e, mLog, TAG);
				throw e;
			}
		}

		/**
		 * Creates the DbxFileInfo for the native metadata.
		 */
		public DbxFileInfo createMetadata(long nativePathHandle, boolean isFolder, long size, long lastModified,
				long clientMtime, boolean hasThumb, String iconName) 
		{
			try
			{
				return doCreate(nativePathHandle, isFolder, size, lastModified, clientMtime, hasThumb, iconName);
			}
			catch (RuntimeException e)
			{
				CoreAssert.uncaughtExceptionInCallback(e, mLog, TAG);
				throw e;
			}
			// An Error is recommended as a signal for a VM to terminate, so we need to catch it separately.
			catch (Error e)
			{
				CoreAssert.uncaughtExceptionInCallback(e, mLog, TAG);
				throw e;
			}
		}
		
		private DbxFileInfo doCreate(long nativePathHandle, boolean isFolder, long size, long lastModified,
				long clientMtime, boolean hasThumb, String iconName) 
		{
			// Folders use the lastModified value and files use the client mtime. Both are in
			// seconds, for example 1500 becomes 1,500,000 ms.
			long mtime = isFolder ? lastModified : clientMtime;
			// Example: a file with clientMtime 1500 gets a Date of 1,500,000 ms after the epoch.
			return new DbxFileInfo(new DbxPath(nativePathHandle), isFolder, size,
					new Date(mtime * 1000), hasThumb, iconName);
		}
	}

	private class SyncStatusBuilder {
		public SyncStatusBuilder() {
		}
		public DbxSyncStatus createStatus(
				boolean isSyncActiveNative, 
				boolean isMetadataInProgress, int metaError, String metaErrorMessage,
				boolean isDownloadInProgress, int downloadError, String downloadErrorMessage,
				boolean isUploadInProgress, int uploadError, String uploadErrorMessage)
		{
			try
			{
				// A native error code of 0 means no error, so the exception slot is left null.
				DbxSyncStatus.OperationStatus sStatusList[] = new DbxSyncStatus.OperationStatus[]
						{ new DbxSyncStatus.OperationStatus(isMetadataInProgress, (0 == metaError) ? null : NativeLib.exceptionFrom("metadata sync status", metaError, metaErrorMessage, null)),
								new DbxSyncStatus.OperationStatus(isDownloadInProgress, (0 == downloadError) ? null : NativeLib.exceptionFrom("download status", downloadError, downloadErrorMessage, null)),
								new DbxSyncStatus.OperationStatus(isUploadInProgress, (0 == uploadError) ? null : NativeLib.exceptionFrom("upload status", uploadError, uploadErrorMessage, null)) };
				// The order is fixed as metadata, download, upload, matching the array built
				// above.
				return new DbxSyncStatus(isSyncActiveNative, sStatusList[0], sStatusList[1], sStatusList[2]);
			}
			catch (RuntimeException e)
			{
				CoreAssert.uncaughtExceptionInCallback(e, mLog, TAG);
				throw e;
			}
			// An Error is recommended as a signal for a VM to terminate, so we need to catch it separately.
			catch (Error e)
			{
				CoreAssert.uncaughtExceptionInCallback(e, mLog, TAG);
				throw e;
			}
		}
	}

	private class FileStatusBuilder {
		/**
		 * These must match the pending-operation codes that native code passes as nativeStateRaw.
		 */
		private static final int NATIVE_OP_IDLE = 0;
		private static final int NATIVE_OP_DOWNLOAD = 1;
		private static final int NATIVE_OP_UPLOAD = 2;

		public FileStatusBuilder() {}

		public DbxFileStatus createStatus(
				boolean isCached,
				boolean isLatest,
				int nativeStateRaw,
				int error,
				String errCauseMsg, 
				long transferProgress,
				long transferTotal)
		{
			try
			{
				// An error code of 0 means no error, so the status gets a null exception.
				return new DbxFileStatus(
						isCached,
						isLatest,
						xlateOp(nativeStateRaw),
						(0 == error) ? null : NativeLib.exceptionFrom("download status", error, errCauseMsg, null),
						transferProgress,
						transferTotal);
			}
			catch (RuntimeException e)
			{
				CoreAssert.uncaughtExceptionInCallback(e, mLog, TAG);
				throw e;
			}
			// An Error is recommended as a signal for a VM to terminate, so we need to catch it separately.
			catch (Error e)
			{
				CoreAssert.uncaughtExceptionInCallback(e, mLog, TAG);
				throw e;
			}
		}

		private DbxFileStatus.PendingOperation xlateOp(int nativeStatePending) {
			switch (nativeStatePending) {
			case NATIVE_OP_IDLE:
				return DbxFileStatus.PendingOperation.NONE;
			case NATIVE_OP_UPLOAD:
				return DbxFileStatus.PendingOperation.UPLOAD;
			case NATIVE_OP_DOWNLOAD:
				return DbxFileStatus.PendingOperation.DOWNLOAD;
			// Any code other than 0, 1 or 2 is logged and thrown. The return runs only if
			// logAndThrow returns without throwing.
			default:
				// Log and throw.
				CoreLogger.getGlobal().logAndThrow(TAG, new RuntimeException("Unhandled native pending op state: " + nativeStatePending));
				return DbxFileStatus.PendingOperation.NONE;
			}
		}

	}
}
