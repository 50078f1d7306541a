/*
 * Pairs an HTTP status with the login info from the same call; both are stored as given and
 * returned unchanged.
 */
package com.dropbox.sync.android;

class DbxLoginInfoWStatus {
    final DbxHttpStatus mHttpStatus;
    final DbxLoginInfo mLoginInfo;

    public DbxLoginInfoWStatus(DbxHttpStatus httpStatus, DbxLoginInfo loginInfo) {
        this.mHttpStatus = httpStatus;
        this.mLoginInfo = loginInfo;
    }

    public DbxHttpStatus getHttpStatus() {
        return mHttpStatus;
    }

    public DbxLoginInfo getLoginInfo() {
        return mLoginInfo;
    }

}
