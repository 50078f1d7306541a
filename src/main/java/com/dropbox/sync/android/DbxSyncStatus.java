package com.dropbox.sync.android;

/**
 * Information about syncing activity.
 */
public final class DbxSyncStatus {
    /**
     * Information about a given stage of syncing (metadata, download, or
     * upload).
     */
    public static final class OperationStatus {
        /**
         * Whether an operation of this stage is currently in progress.
         */
        public final boolean inProgress;
        
        /**
         * The failure (if any) reported for this stage, or {@code null}.
         */
        public final DbxThrowable failure;
        
        /**
         * The failure may be null, meaning this stage has not failed.
         */
        OperationStatus(boolean inProgress, DbxThrowable failure) {
            this.inProgress = inProgress;
            this.failure = failure;
        }
        
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("<").append(inProgress ? "in progress" : "idle");
            if (null != failure) {
                sb.append(", failure=").append(failure);
            }
            sb.append(">");
            return sb.toString();
        }
    };
    
    /**
     * Whether any form of syncing activity is ongoing.
     */
    public final boolean isSyncActive;
    
    /**
     * Status information about metadata syncing.
     */
    public final OperationStatus metadata;
    
    /**
     * Status information about downloads.
     */
    public final OperationStatus download;
    
    /**
     * Status information about uploads.
     */
    public final OperationStatus upload;

    /**
     * Returns {@code true} if any of the stages is in progress.
     */
    public boolean anyInProgress() {
        // This can differ from isSyncActive, which is passed in on its own and not worked out from
        // the three stages.
        return metadata.inProgress || download.inProgress || upload.inProgress;
    }
    
    /**
     * Returns the first {@code failure} of any stage, or {@code null} if there is none.
     */
    public DbxThrowable anyFailure() {
        // The stages are checked in a fixed order, metadata then download then upload, so if
        // several have failed, the metadata failure is returned.
        if (null != metadata.failure) return metadata.failure;
        if (null != download.failure) return download.failure;
        if (null != upload.failure) return upload.failure;
        return null;
    }
    
    /**
     * All three stage values must be non-null, which lets anyInProgress and anyFailure read them
     * without checks.
     */
    DbxSyncStatus(boolean isSyncActive,
                  OperationStatus metadata,
                  OperationStatus download,
                  OperationStatus upload)
    {
        this.isSyncActive = isSyncActive;
        if (null == metadata) throw new NullPointerException("metadata must be non-null.");
        this.metadata = metadata;
        if (null == download) throw new NullPointerException("download must be non-null.");
        this.download = download;
        if (null == upload) throw new NullPointerException("upload must be non-null.");
        this.upload = upload;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("<").append(isSyncActive ? "sync active" : "sync idle")
            .append(", metadata ").append(metadata)
            .append(", download ").append(download)
            .append(", upload ").append(upload)
            .append(">");
        return sb.toString();
    }
}
