package com.dropbox.sync.android;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Interface for manipulating a file in a Dropbox account.
 */
public class DbxFile
{
    private static final String TAG = DbxFile.class.getName();
    private static final String WRITE_TEMP_FILE_PREFIX = "write";

    private final NativeFileSystem mNativeFileSystem;
    private final long mNativeHandle;
    private final int mNativeFlags;

    private CoreLogger mLog = new CoreLogger();

    private DbxPath mPath;

    private File mNativeFile = null;

    private TrackedFileOutputStream mWriteStream = null;
    private int mWaitingForRead = 0;
    private final Set<TrackedFileInputStream> mReadStreams = new HashSet<TrackedFileInputStream>();

    private final CopyOnWriteArraySet<Listener> mListeners =
        new CopyOnWriteArraySet<Listener>();

    boolean mIsOpen = false;

    /**
     * Thrown when you attempt to open streams without respecting the read-write exclusion
     * limitations of {@link DbxFile} (more detailed below).
     *
     * <p>
     *      Details on read-write exclusion:
     * </p>
     *
     * <p>
     *     Each {@link DbxFile} can have only single write stream open at a time.  To get a write
     *     stream, use {@link DbxFile#getWriteStream}.  To read from a file that is open for
     *     writing, close the associated write stream then open a new read stream.
     * </p>
     *
     * <p>
     *     A {@link DbxFile} can have any number of read streams opened at once.  To get a read
     *     stream, use {@link DbxFile#getReadStream}.  To write to a {@link DbxFile} that has open
     *     read streams, close all associated read streams first.
     * </p>
     */
    public static class StreamExclusionException extends DbxRuntimeException.BadState
    {
        private static final long serialVersionUID = 1L;

        StreamExclusionException(String message) {
            super(message);
        }
    }

    /**
     * Implement to receive callbacks when a file changes.
     */
    public interface Listener
    {
        /**
         * Called when the file changes.
         *
         * @param file  The {@link DbxFile} that changed.  This is guaranteed to be the same object
         *     for which the listener was added, and is provided for clarity.  This may be used in
         *     place of the enclosing class in anonymous {@link Listener} objects.
         */
        public void onFileChange(DbxFile file);
    }

    DbxFile(NativeFileSystem nativeFileSystem, DbxPath path, int nativeFlags)
        throws DbxException
    {
        mPath = path;
        mNativeFileSystem = nativeFileSystem;
        mNativeFlags = nativeFlags;
        mNativeHandle = nativeFileSystem.openFileHandle(path, nativeFlags);
        mLog.d(TAG, "DbxFile(" + mPath.log() + ") opened.");
        mIsOpen = true;
    }

    /**
     * Close and release resources used by this object.
     */
    public void close() {
        TrackedFileOutputStream writeStream;
        List<TrackedFileInputStream> readStreams;
        // Snapshot the streams under the lock, then close them outside it, because each stream's
        // close calls back into the synchronized finishRead or finishWrite methods.
        synchronized (this) {
            if (!mIsOpen) {
                return;
            }

            mLog.d(TAG, "DbxFile(" + mPath.log() + ") closed.");

            mIsOpen = false;
            // Clearing listeners here makes addListener and removeListener return early from now
            // on, so the native file listener is never reset once the file is closed.
            mListeners.clear();
            writeStream = mWriteStream;
            // Copy the set because closing each read stream removes it from mReadStreams through
            // finishRead, which would otherwise modify the set while it is being iterated.
            readStreams = new ArrayList<TrackedFileInputStream>(mReadStreams);
        }

        try {
            if (null != writeStream) {
                try {
                    writeStream.close();
                } catch (IOException ex) {
                    mLog.w(TAG, "Failed to close write stream when DbxFile is closed", ex);
                }
            }

            for (TrackedFileInputStream fis : readStreams) {
                try {
                    fis.close();
                } catch (IOException ex) {
                    mLog.w(TAG, "Failed to close write stream when DbxFile is closed", ex);
                }
            }
        } finally {
            // The native handle is released even if closing a stream throws an unchecked
            // exception, so close never leaks the handle.
            try {
                mNativeFileSystem.closeFileHandle(mNativeHandle);
            } catch (DbxException ex) {
                mLog.e(TAG, "Failed to close DbxFile.", ex);
            }
        }
    }

    @Override
    protected void finalize() {
        // This check only raises an error when the object is collected while still open. It does
        // nothing to release the native handle.
        if (mIsOpen) {
            throw new DbxRuntimeException.BadState("DbxFile was finalized without being closed.");
        }
    }

    public DbxPath getPath() {
        return mPath;
    }

    public boolean isThumb() {
        return NativeFileSystem.isOpenThumbFlags(mNativeFlags);
    }

    /**
     * Get a stream to read current file contents.
     *
     * <p>
     *     To ensure that you are reading the latest, uploaded version of the file, call
     *     {@link #update} before opening a read stream.
     * </p>
     *
     * <p>See {@link StreamExclusionException} for read-write exclusion policy details.</p>
     *
     * @return Stream to read the most current {@link DbxFile} contents.
     * @throws StreamExclusionException See above.
     */
    @SuppressWarnings("resource")
    public FileInputStream getReadStream() throws DbxException, IOException {
        boolean waitCompleted = false;
        synchronized (this) {
            checkStateForRead();
            // Counting the pending reader before the wait releases the lock. While the wait runs,
            // checkStateForWrite and checkStateForUpdate refuse to start, so the file cannot
            // change under the reader.
            ++mWaitingForRead;
        }

        try {
            // This call blocks until the native layer has the file ready, so it runs outside the
            // lock to let other callers proceed.
            awaitReadyForRead();
            waitCompleted = true;
        } finally {
            // The counter is undone here only if the wait failed. On success it is decremented
            // inside the next synchronized block, together with the re-check.
            if (!waitCompleted) {
                synchronized (this) {
                    --mWaitingForRead;
                }
            }
        }

        synchronized (this) {
            --mWaitingForRead;
            // The state is checked again because close() may have run during the wait. A writer
            // cannot have started, since mWaitingForRead was above zero for the whole wait.
            checkStateForRead();

            // The native read file is opened by the first reader only. All read streams share it,
            // and it stays open until the last one finishes (see finishRead).
            if (mReadStreams.isEmpty()) {
                CoreAssert.isTrue(null == mNativeFile);
                mNativeFile = mNativeFileSystem.getReadFile(mNativeHandle);
            }

            try {
                TrackedFileInputStream fis = new TrackedFileInputStream(mNativeFile);
                mReadStreams.add(fis);
                return fis;
            }
            catch (FileNotFoundException ex) {
                throw mLog.logAndThrow(TAG, new DbxRuntimeException.System("Bad cache file for reading.", ex));
            }
            finally {
                // This only runs when the stream could not be created. The set is then still
                // empty, so the read file opened above is released instead of leaked.
                if (mReadStreams.isEmpty()) {
                    try {
                        mNativeFile = null;
                        mNativeFileSystem.closeReadFile(mNativeHandle);
                    } catch (DbxException ex) {
                        mLog.e(TAG, "Failed to close readable file for DbxFile '" + mPath.log() + "':", ex);
                    }
                }
            }
        } // synchronized(this)
    } // getReadStream()

    /**
     * Read the latest version of the file as a UTF-8 string.
     *
     * <p>
     *     See {@link #getReadStream} for details on version of the file returned.
     * </p>
     *
     * @throws StreamExclusionException See {@link StreamExclusionException}.
     *
     * @return File contents interpreted as a UTF-8 string.
     */
    public String readString() throws IOException {
        FileInputStream fis = getReadStream();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            // Reads in 64 KiB chunks. The whole file is buffered in memory before being decoded as
            // UTF-8.
            CoreIOUtil.copyStreamToStream(fis, bos, new byte[64 * 1024], null);
            bos.flush();
        }
        finally {
            try {
                fis.close();
            } finally {
                bos.close();
            }
        }

        // Decoding happens after both streams are closed. ByteArrayOutputStream still returns its
        // bytes after close.
        return new String(bos.toByteArray(), "UTF-8");
    }

    /**
     * Get a stream to write file contents.  Saving file contents to disk may not
     * occur until the stream returned by this method is closed.
     *
     * <p>See {@link StreamExclusionException} for read-write exclusion policy details.</p>
     *
     * @return Stream to write {@link DbxFile} contents.
     * @throws StreamExclusionException See above.
     */
    public synchronized FileOutputStream getWriteStream() throws IOException {
        checkStateForWrite();

        // A null mNativeFile is the invariant here: the checks above mean no reader or writer
        // currently holds it.
        CoreAssert.isTrue(null == mNativeFile);
        File tempFile = mNativeFileSystem.createTempFile(WRITE_TEMP_FILE_PREFIX);
        // The temp file is truncated (not appended), so the native contents are replaced only once
        // the stream closes and finishWrite runs.
        return getTrackedFileOutputStream(tempFile, false);
    }

    /**
     * Get a stream to append contents to a DbxFile.  Saving file contents to disk may not
     * occur until the stream returned by this method is closed.
     *
     * <p>See {@link StreamExclusionException} for read-write exclusion policy details.</p>
     *
     * @return Stream to write {@link DbxFile} contents.
     * @throws StreamExclusionException See above.
     */
    public synchronized FileOutputStream getAppendStream() throws IOException {
        checkStateForWrite();
        // This waits while holding the lock. That is fine because checkStateForWrite already found
        // no readers or writers, and the lock keeps new ones out.
        awaitReadyForRead();
        CoreAssert.isTrue(mReadStreams.isEmpty());

        CoreAssert.isTrue(null == mNativeFile);
        // The current contents are copied into a fresh temp file, which is then opened in append
        // mode. The native read file is never written directly.
        File inputFile = mNativeFileSystem.getReadFile(mNativeHandle);
        FileInputStream fis = null;
        File tempFile = null;
        try {
            fis = new FileInputStream(inputFile);
            tempFile = mNativeFileSystem.createTempFile(WRITE_TEMP_FILE_PREFIX);
            FileOutputStream fos = null;
            boolean success = false;
            try {
                fos = new FileOutputStream(tempFile);
                CoreIOUtil.copyStreamToStream(fis, fos, new byte[64 * 1024], null);
                fos.flush();
                success = true;
            } catch (FileNotFoundException ex) {
                throw mLog.logAndThrow(TAG, new DbxRuntimeException.System("Bad temp file for writing.", ex));
            } finally {
                try {
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException ex) {
                    mLog.e(TAG, "Failed to close temp file for DbxFile '" + mPath.log() + "':", ex);
                }
                if (!success) {
                    // If the copy fails, the partial temp file is deleted so it does not build up.
                    if (!tempFile.delete()) {
                        mLog.e(TAG, "Failed to delete temp file for DbxFile '" + mPath.log() + "'.");
                    }
                }
            }

        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException ex) {
                mLog.e(TAG, "Failed to close readable file for DbxFile '" + mPath.log() + "':", ex);
            }
            try {
                if (inputFile != null) {
                    // The read file is released whether or not the copy succeeded, matching the
                    // getReadFile call above.
                    mNativeFileSystem.closeReadFile(mNativeHandle);
                }
            } catch (DbxException ex) {
                mLog.e(TAG, "Failed to close readable file for DbxFile '" + mPath.log() + "':", ex);
            }
            CoreAssert.isTrue(mReadStreams.isEmpty());
        }

        // Append mode keeps the copied contents and adds new bytes after them.
        return getTrackedFileOutputStream(tempFile, true);
    }

    public synchronized void writeFromExistingFile(File file, boolean shouldSteal)
            throws IOException {
        checkStateForWrite();
        // When shouldSteal is true, the native layer may take over the given file rather than
        // copying it.
        mNativeFileSystem.writeFile(mNativeHandle, file, shouldSteal);
    }

    public void writeString(String data)
        throws IOException
    {
        FileOutputStream fos = getWriteStream();
        try {
            fos.write(data.getBytes("UTF-8"));
            fos.flush();
        } finally {
            fos.close();
        }
    }

    public void appendString(String data) throws IOException {
        FileOutputStream fos = getAppendStream();
        try {
            fos.write(data.getBytes("UTF-8"));
            fos.flush();
        } finally {
            fos.close();
        }
    }

    public DbxFileInfo getInfo()
        throws DbxException
    {
        return mNativeFileSystem.getFileInfo(mNativeHandle);
    }

    public synchronized boolean update()
        throws DbxException
    {
        checkStateForUpdate();

        mLog.d(TAG, "Updating DbxFile(" + mPath.log() + ").");
        return mNativeFileSystem.updateFileHandle(mNativeHandle);
    }

    public synchronized DbxFileStatus getSyncStatus()
        throws DbxException
    {
        checkClosed();
        return mNativeFileSystem.getFileStatus(mNativeHandle);
    }

    public synchronized DbxFileStatus getNewerStatus()
        throws DbxException
    {
        checkClosed();
        return mNativeFileSystem.getNewerFileStatus(mNativeHandle);
    }

    public synchronized void addListener(Listener l) {
        if (null == l) {
            throw new NullPointerException("Listener must be non-null.");
        }

        if (!mIsOpen) {
            return;
        }

        // The native listener is installed only when the first Java listener is added, and cleared
        // when the last is removed. This keeps one native registration per file.
        if (mListeners.isEmpty()) {
            mNativeFileSystem.setFileListener(mNativeHandle, new NativeFileSystem.FileListener() {
                @Override
                public void onFileChange() {
                    dispatchFileChangeCallback();
                }
            });
        }
        mListeners.add(l);
    }

    public synchronized void removeListener(Listener l) {
        if (null == l) {
            throw new NullPointerException("Listener must be non-null.");
        }

        if (!mIsOpen) {
            return;
        }

        if (mListeners.remove(l)) {
            if (mListeners.isEmpty()) {
                mNativeFileSystem.setFileListener(mNativeHandle, null);
            }
        }
    }

    // Internal:

    void awaitReadyForRead() throws DbxException {
        checkClosed();

        mLog.d(TAG, "Awaiting DbxFile(" + mPath.log() + ") ready for read.");
        mNativeFileSystem.awaitFileReady(mNativeHandle);
    }

    // Private:

    private void dispatchFileChangeCallback() {
        // The iterator is taken now. CopyOnWriteArraySet iterators see a snapshot, so listeners
        // added or removed before the posted callback runs do not change who gets this event.
        final Iterator<Listener> postListeners = mListeners.iterator();
        CoreAndroidUtil.postUserCallback(new Runnable() {
            @Override
            public void run() {
                while (postListeners.hasNext()) {
                    postListeners.next().onFileChange(DbxFile.this);
                }
            }
        });
    }

    private synchronized void checkClosed() {
        if (!mIsOpen) {
            throw new DbxRuntimeException.Closed("DbxFile is already closed.");
        }
    }

    private synchronized void checkStateForRead() {
        checkClosed();

        if (null != mWriteStream) {
            throw new StreamExclusionException(
                "A write stream is open for this file.  Close that stream first.");
        }
    }

    private synchronized void checkStateForWrite() {
        checkClosed();

        if (null != mWriteStream) {
            throw new StreamExclusionException(
                "A write stream is already open for this file.  Close that stream first.");
        }

        if (mWaitingForRead > 0) {
            throw new StreamExclusionException(
                "Can't get a write stream while read streams are waiting to open.");
        }

        if (!mReadStreams.isEmpty()) {
            throw new StreamExclusionException(
                "Can't get a write stream while read streams are still open.");
        }
    }

    private synchronized void checkStateForUpdate() {
        checkClosed();

        if (null != mWriteStream) {
            throw new StreamExclusionException("Can't update the file when a write stream is open.");
        }

        if (mWaitingForRead > 0) {
            throw new StreamExclusionException(
                "Can't update a file while read streams are waiting to open.");
        }

        if (!mReadStreams.isEmpty()) {
            throw new StreamExclusionException(
                "Can't update the file when a read stream is open.");
        }
    }

    /**
     * On success, this records the temp file and stream as the single active writer.
     */
    private synchronized TrackedFileOutputStream getTrackedFileOutputStream(File tempFile, boolean append) {
        try {
            TrackedFileOutputStream fos =
                new TrackedFileOutputStream(tempFile, append);
            mNativeFile = tempFile;
            mWriteStream = fos;
            return fos;
        } catch (FileNotFoundException ex) {
            throw mLog.logAndThrow(TAG, new DbxRuntimeException.System("Bad temp file for writing.", ex));
        } finally {
            // mWriteStream is still null only if the constructor threw. In that case the unused
            // temp file is deleted.
            if (null == mWriteStream) {
                if (!tempFile.delete()) {
                    mLog.e(TAG, "Failed to delete temp file for DbxFile '" + mPath.log() + "'.");
                }
            }
        }
    }

    private synchronized void finishRead(TrackedFileInputStream fis)
        throws IOException
    {
        CoreAssert.isTrue(mReadStreams.contains(fis));
        mReadStreams.remove(fis);

        if (mReadStreams.isEmpty()) {
            mNativeFile = null;
            mNativeFileSystem.closeReadFile(mNativeHandle);
        }
    }

    private synchronized void finishWrite(TrackedFileOutputStream fos)
        throws IOException
    {
        CoreAssert.isTrue(mWriteStream == fos);

        boolean success = false;
        try {
            // The temp file is handed to the native layer with steal set to true. It is deleted
            // here only if that handoff fails.
            mNativeFileSystem.writeFile(mNativeHandle, mNativeFile, true);
            success = true;
        } finally {
            if (!success) {
                if (!mNativeFile.delete()) {
                    mLog.e(TAG, "Unable to delete temp file after write on DbxFile '" +
                        mPath.log() + "'.");
                }
            }

            // The writer state is always cleared, even on failure, so new reads and writes are
            // possible again.
            mNativeFile = null;
            mWriteStream = null;
        }
    }

    private class TrackedFileInputStream extends FileInputStream
    {
        private boolean mOpen = true;

        private TrackedFileInputStream(File file)
            throws FileNotFoundException
        {
            super(file);
        }

        @Override
        public void close()
            throws IOException
        {
            // The file descriptor is closed on every call, but the mOpen flag makes sure
            // finishRead runs only once. Running it twice would trip the contains assertion.
            super.close();
            synchronized (this) {
                if (!mOpen) {
                    return;
                }
                mOpen = false;
            }
            // finishRead is called outside the stream's own lock to avoid holding two monitors in
            // a fixed order.
            finishRead(this);
        }

        @Override
        protected void finalize()
            throws Throwable
        {
            super.finalize();
            if (mOpen) {
                throw new DbxRuntimeException.BadState("Read stream was finalized without being closed");
            }
        }
    }

    private class TrackedFileOutputStream extends FileOutputStream
    {
        private boolean mOpen = true;

        private TrackedFileOutputStream(File file, boolean append)
            throws FileNotFoundException
        {
            super(file, append);
        }

        @Override
        public void close()
            throws IOException
        {
            super.close();
            synchronized (this) {
                if (!mOpen) {
                    return;
                }
                mOpen = false;
            }
            // A repeated close does nothing. The first close commits the temp file through
            // finishWrite, and an error from that commit propagates to the caller.
            finishWrite(this);
        }

        @Override
        protected void finalize()
            throws Throwable
        {
            super.finalize();
            if (mOpen) {
                throw new DbxRuntimeException.BadState("Write stream was finalized without being closed");
            }
        }
    }
}
