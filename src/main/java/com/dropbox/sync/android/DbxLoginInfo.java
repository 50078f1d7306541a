package com.dropbox.sync.android;

/**
 * Holds an account uid, its oauth token key and secret, and account info. None of the fields are
 * checked, so any of them may be null.
 */
class DbxLoginInfo {
    final String mUid;
    final String mTokenKey;
    final String mTokenSecret;
    final DbxAccountInfo2 mAccountInfo;

    /**
     * Constructs a DbxLoginInfo object.
     *
     * @param uid Uid of the account
     * @param tokenKey the oauth token key for the account
     * @param tokenSecret the oauth token secret for the account
     * @param accountInfo info about the account
     */
    public DbxLoginInfo(String uid, String tokenKey, String tokenSecret, DbxAccountInfo2 accountInfo) {
        this.mUid = uid;
        this.mTokenKey = tokenKey;
        this.mTokenSecret = tokenSecret;
        this.mAccountInfo = accountInfo;
    }

    /**
     * @return the uid of the account
     */
    public String getUid() {
        return mUid;
    }

    /**
     * @return an oauth token key
     */
    @SuppressWarnings("unused")
    public String getTokenKey() {
        return mTokenKey;
    }

    /**
     * @return an oauth token secret
     */
    @SuppressWarnings("unused")
    public String getTokenSecret() {
        return mTokenSecret;
    }

    /**
     * @return info about the account associated with this LoginInfo
     */
    public DbxAccountInfo2 getAccountInfo() {
        return mAccountInfo;
    }
}
