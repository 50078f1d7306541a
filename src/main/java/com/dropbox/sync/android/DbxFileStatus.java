package com.dropbox.sync.android;

/**
 * Sync information for a specific file at the time of a call to
 * {@link DbxFile#getSyncStatus}.
 */
public final class DbxFileStatus
{
    /**
    * Indicates if a file is still pending an upload/download.
    */
    public enum PendingOperation
    {
        NONE("idle"),
        UPLOAD("uploading"),
        DOWNLOAD("downloading");

        private final String mActivityDesc;
        private PendingOperation(String activityDesc)
        {
            mActivityDesc = activityDesc;
        }
        String getActivityDesc()
        {
            return mActivityDesc;
        }
    };

    /**
     * Indicates if a local copy of the file (pointed to by
     * {@link DbxFile#getReadStream}) is available on this device.
     */
    public boolean isCached;

    /**
     * Indicates whether the local cache file is the latest version available
     * on the server.
     */
    public boolean isLatest;

    /**
    * Indicates if a files sync status is still pending (for example uploading).
    */
    public final PendingOperation pending;

    // upload failure reason
    public final DbxThrowable failure;

    // how many bytes transferred by the pending operation
    public final long bytesTransferred;

    // how many total bytes for the pending operation
    public final long bytesTotal;

    DbxFileStatus(boolean isCached, boolean isLatest, PendingOperation pending, DbxThrowable failure, long bytesTransferred, long bytesTotal)
    {
        this.isCached = isCached;
        this.isLatest = isLatest;
        // pending must be non-null because hashCode and toString dereference it.
        if (null == pending) {
            throw new NullPointerException("upload must be non-null.");
        }
        this.pending = pending;
        this.failure = failure;
        this.bytesTransferred = bytesTransferred;
        this.bytesTotal = bytesTotal;
    }


    @Override
    public boolean equals(Object o)
    {
        if (this == o) {
            return true;
        }
        
        if (!(o instanceof DbxFileStatus)) {
            return false;
        }

        DbxFileStatus other = (DbxFileStatus) o;

        // Equality compares every field, including the transfer progress, so two snapshots differ
        // whenever the byte counts change.
        return isCached == other.isCached
            && isLatest == other.isLatest
            && pending == other.pending
            && (null == failure ? null == other.failure : failure.equals(other.failure))
            && bytesTransferred == other.bytesTransferred
            && bytesTotal == other.bytesTotal;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;

        // Booleans contribute 11 or 22 instead of 0 or 1, so a true or false value still changes
        // the hash after it is multiplied.
        result = prime * result + (isCached ? 11 : 22);
        result = prime * result + (isLatest ? 11 : 22);
        result = prime * result + pending.hashCode();
        result = prime * result + (null == failure ? 0 : failure.hashCode());
        // This folds the 64-bit value into an int the same way Long.hashCode does. For example,
        // 2^32 + 5 gives 1 XOR 5, which is 4.
        result = prime * result + (int) (bytesTransferred ^ (bytesTransferred >>> 32));
        result = prime * result + (int) (bytesTotal ^ (bytesTotal >>> 32));

        return result;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        // For a cached, stale upload with 10 of 100 bytes sent, this produces: <cached, stale,
        // uploading, 10/100 bytes>
        sb.append("<")
            .append(isCached ? "cached" : "uncached")
            .append(isLatest ? ", latest" : ", stale")
            .append(", ")
            .append(pending.getActivityDesc()) 
            .append(", ")
            .append(bytesTransferred)
            .append("/")
            .append(bytesTotal)
            .append(" bytes>");

        return sb.toString();
    }
}
