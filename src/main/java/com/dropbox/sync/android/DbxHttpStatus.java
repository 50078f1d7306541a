package com.dropbox.sync.android;

/** A status message for an HTTP request. */
class DbxHttpStatus {
    // Http code for a request.
    final int mHttpCode;

    // User error for a request.
    final String mUserError;

    /**
     * Both fields are final; a null user error is stored as given.
     */
    public DbxHttpStatus(int httpCode, String userError) {
        mHttpCode = httpCode;
        mUserError = userError;
    }

    /** Returns the HTTP code for the request. */
    public int getHttpCode() {
        return mHttpCode;
    }

    /**
     * Returns the user error string for the request.
     */
    public String getUserError() {
        return mUserError;
    }
}
