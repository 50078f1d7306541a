/*
 * Holds a login outcome: a flag saying whether two-factor is required, the login info and the
 * two-factor info, all stored as given without checks.
 */
package com.dropbox.sync.android;

class DbxLoginResult {
    final boolean mRequiresTwofactor;
    final DbxLoginInfo mLoginInfo;
    final DbxTwofactorInfo mTwofactorInfo;

    public DbxLoginResult(boolean requiresTwofactor, DbxLoginInfo loginInfo, DbxTwofactorInfo twofactorInfo) {
        this.mRequiresTwofactor = requiresTwofactor;
        this.mLoginInfo = loginInfo;
        this.mTwofactorInfo = twofactorInfo;
    }

    public boolean getRequiresTwofactor() {
        return mRequiresTwofactor;
    }

    public DbxLoginInfo getLoginInfo() {
        return mLoginInfo;
    }

    public DbxTwofactorInfo getTwofactorInfo() {
        return mTwofactorInfo;
    }
}
