package com.dropbox.sync.android;

/**
 * The sync status of a datastore, read from the flags of {@link NativeDatastore}.
 */
public final class DbxDatastoreStatus {
    /** Whether the datastore is connected to the server. */
    public final boolean isConnected;

    /** Whether changes are being downloaded. */
    public final boolean isDownloading;

    /** Whether downloaded changes wait to be applied by {@link DbxDatastore#sync}. */
    public final boolean hasIncoming;

    /** Whether local changes wait to be uploaded. */
    public final boolean hasOutgoing;

    /** Whether changes are being uploaded. */
    public final boolean isUploading;

    /** The last download failure, or null. */
    public final DbxThrowable downloadError;

    /** The last upload failure, or null. */
    public final DbxThrowable uploadError;

    /**
     * Each boolean reads one bit of statusFlags, and other bits are ignored. For example, flags
     * with only SYNC_CONNECTED and SYNC_OUTGOING set give a connected status with outgoing changes
     * and nothing else true.
     */
    DbxDatastoreStatus(int statusFlags, DbxThrowable downloadError, DbxThrowable uploadError) {
        this.isConnected = 0 != (statusFlags & NativeDatastore.SYNC_CONNECTED);
        this.isDownloading = 0 != (statusFlags & NativeDatastore.SYNC_DOWNLOADING);
        this.hasIncoming = 0 != (statusFlags & NativeDatastore.SYNC_INCOMING);
        this.hasOutgoing = 0 != (statusFlags & NativeDatastore.SYNC_OUTGOING);
        this.isUploading = 0 != (statusFlags & NativeDatastore.SYNC_UPLOADING);
        this.downloadError = downloadError;
        this.uploadError = uploadError;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("<");
        sb.append(isConnected ? "connected" : "disconnected");
        if (isDownloading) sb.append(", downloading");
        if (hasIncoming) sb.append(", incoming");
        if (isUploading) sb.append(", uploading");
        if (hasOutgoing) sb.append(", outgoing");
        // The errors appear only when they are non-null, so a status without errors prints just
        // its flags.
        if (null != downloadError) sb.append(", downloadError=").append(downloadError);
        if (null != uploadError) sb.append(", uploadError=").append(uploadError);
        return sb.append(">").toString();
    }
}
