package com.dropbox.sync.android;

/*package*/ class DbxTwofactorInfo {
    /*package*/ public DbxTwofactorInfo(
            String checkpointToken,
            DbxTwofactorDeliveryMode deliveryMode,
            long checkpointTokenExpirationUtcMs,
            String userVisibleTwofactorDesc) {
        // Values are stored as given, with no null or range checks, so the getters can return
        // null.
        mCheckpointToken = checkpointToken;
        mDeliveryMode = deliveryMode;
        mCheckpointTokenExpirationUtcMs = checkpointTokenExpirationUtcMs;
        mUserVisibleTwofactorDesc = userVisibleTwofactorDesc;
    }

    public String getCheckpointToken() { return mCheckpointToken; }

    public DbxTwofactorDeliveryMode getDeliveryMode() { return mDeliveryMode; }

    /**
     * This is an absolute instant rather than a duration, on the same UTC millisecond scale as
     * System.currentTimeMillis().
     */
    public long getCheckpointTokenExpirationUtcMs() { return mCheckpointTokenExpirationUtcMs; }

    public String getUserVisibleTwofactorDesc() { return mUserVisibleTwofactorDesc; }

    /**
     * The opaque checkpoint token used to associate the user's session with their two-factor
     * authentication checkpoint.
     */
    final String mCheckpointToken;

    /**
     * The Twofactor delivery type.
     */
    final DbxTwofactorDeliveryMode mDeliveryMode;

    /**
     * When the checkpoint token expires, in UTC milliseconds.
     */
    final long mCheckpointTokenExpirationUtcMs;

    /**
     * User-visible description for the information delivery.
     */
    final String mUserVisibleTwofactorDesc;
}
