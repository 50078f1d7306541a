/*
 * Pairs an HTTP status with the login result from the same call; both are stored as given and
 * returned unchanged by the getters.
 */
package com.dropbox.sync.android;

class DbxLoginResultWStatus {
     final DbxHttpStatus mHttpStatus;
     final DbxLoginResult mLoginResult;

     public DbxLoginResultWStatus(DbxHttpStatus httpStatus, DbxLoginResult loginResult) {
         this.mHttpStatus = httpStatus;
         this.mLoginResult = loginResult;
     }

     public DbxHttpStatus getHttpStatus() {
         return mHttpStatus;
     }

     public DbxLoginResult getLoginResult() {
         return mLoginResult;
     }
 }
