/*
 * Translates integer error codes into typed errors and builds the matching throwable for them.
 * Each constant pairs a unique native code with a category and a description. fromNative looks the
 * code up in a map filled once when the class loads, and falls back to INTERNAL for any code not
 * listed. exceptionFrom composes a message, logs it and returns a DbxRuntimeException subclass for
 * UNCHECKED constants or a DbxException subclass for CHECKED ones, leaving the throw to the
 * caller.
 */
package com.dropbox.sync.android;

import android.util.SparseArray;

/**
 * Errors that can be thrown when performing various operations
 */
enum DbxError {
    // Internal errors
    INTERNAL          (-1000, Category.UNCHECKED, "Internal error"),
    /**
     * Codes are matched exactly and are not contiguous, so an unlisted code such as one between
     * these resolves to INTERNAL.
     */
    CACHE             (-1001, Category.UNCHECKED, "Cache error"),
    SHUTDOWN          (-1002, Category.UNCHECKED, "Already shut down"),
    CLOSED            (-1003, Category.UNCHECKED, "Already closed"),
    DELETED           (-1004, Category.UNCHECKED, "Deleted"),
    BAD_TYPE          (-1007, Category.UNCHECKED, "Value is of the wrong type"),
    SIZE_LIMIT        (-1008, Category.UNCHECKED, "Size limit exceeded"),
    BAD_INDEX         (-1009, Category.UNCHECKED, "Index is out of bounds"),
    ILLEGAL_ARGUMENT  (-1010, Category.UNCHECKED, "Illegal argument"),
    BAD_STATE         (-1011, Category.UNCHECKED, "Object is in a bad state"),
    MEMORY            (-1900, Category.UNCHECKED, "Out of memory"),
    SYSTEM            (-1901, Category.UNCHECKED, "System error"),
    NOT_CACHED        (-2000, Category.UNCHECKED, "Not cached"),

    // File system errors
    INVALID_OPERATION (-10000, Category.CHECKED, "Invalid operation attempted"),
    NOT_FOUND         (-10001, Category.CHECKED, "Path doesn't exist"),
    EXISTS            (-10002, Category.CHECKED, "Already exists"),
    ALREADY_OPEN      (-10003, Category.CHECKED, "Already open"),
    PARENT            (-10004, Category.CHECKED, "Parent path doesn't exist or isn't a directory"),
    DISKSPACE         (-10006, Category.CHECKED, "Out of disk space"),
    DISALLOWED        (-10007, Category.CHECKED, "App is not allowed access"),
    FILE_IO           (-10008, Category.CHECKED, "File I/O error"),

    // Network errors
    NETWORK           (-11000, Category.CHECKED, "Network error"),
    TIMEOUT           (-11001, Category.CHECKED, "Network timeout"),
    CONNECTION        (-11002, Category.CHECKED, "No network connection"),
    SSL               (-11003, Category.CHECKED, "SSL error"),
    SERVER            (-11004, Category.CHECKED, "Server error"),
    AUTH              (-11005, Category.CHECKED, "Not authenticated"),
    QUOTA             (-11006, Category.CHECKED, "Quota exceeded"),
    REQUEST           (-11008, Category.CHECKED, "Invalid server request"),
    RESPONSE          (-11009, Category.CHECKED, "Invalid response from server"),

    // Thumbnail errors
    NO_THUMB          (-12000, Category.CHECKED, "No thumbnail");

    /**
     * Used as the log tag in exceptionFrom.
     */
    private static String TAG = DbxError.class.getName();

    /**
     * Picks the throwable family: in exceptionFrom every UNCHECKED constant yields a
     * DbxRuntimeException subclass and every CHECKED one a DbxException subclass, whose
     * constructor checks that the category is CHECKED.
     */
    enum Category {
        UNCHECKED,
        CHECKED,
    }

    /**
     * Must differ between constants; makeErrorCodeMap checks this while building the lookup map.
     */
    private final int mNativeCode;
    private final Category mCategory;
    private final String mDescription;

    DbxError(int nativeCode, Category category, String description) {
        mNativeCode = nativeCode;
        mCategory = category;
        mDescription = description;
    }

    int getNativeCode() { return mNativeCode; }
    public Category getCategory() { return mCategory; }
    public String getDescription() { return mDescription; }

    /**
     * A direct map lookup; for example -10001 returns NOT_FOUND, while an unknown code gets null
     * from the map and returns INTERNAL.
     */
    static DbxError fromNative(int nativeCode) {
        DbxError err = sInstancesByCode.get(nativeCode);
        if (null != err) return err;
        return INTERNAL;
    }

    /**
     * Convenience method for building a throwable from the error information returned by the native code.
     */
    static DbxThrowable exceptionFrom(DbxError err, String context, String errorMsg, String userError) {
        // For context "open", NOT_FOUND and errorMsg "x" the result is "open - Path doesn't exist:
        // x"; a null or empty context or errorMsg drops its part, leaving just the description.
        StringBuilder msgBuilder = new StringBuilder();
        if (context != null && context.length() > 0) {
            msgBuilder.append(context).append(" - ");
        }
        msgBuilder.append(err.getDescription());
        if (errorMsg != null && errorMsg.length() > 0) {
            msgBuilder.append(": ").append(errorMsg);
        }
        final String fullMessage = msgBuilder.toString();

        // Logged before the throwable is built, so the message is recorded whether or not the
        // caller throws the result.
        CoreLogger.getGlobal().d(TAG, fullMessage);

        // Each constant has its own case; a constant added without a case would reach the null
        // return after the switch.
        switch (err) {
            case INTERNAL:
                return new DbxRuntimeException.Internal(fullMessage, userError);

            case CACHE:
                return new DbxRuntimeException.Cache(fullMessage, userError);

            case SHUTDOWN:
                return new DbxRuntimeException.Shutdown(fullMessage, userError);

            case CLOSED:
                return new DbxRuntimeException.Closed(fullMessage, userError);

            case DELETED:
                return new DbxRuntimeException.Deleted(fullMessage, userError);

            case BAD_TYPE:
                return new DbxRuntimeException.BadType(fullMessage, userError);

            case SIZE_LIMIT:
                return new DbxRuntimeException.SizeLimit(fullMessage, userError);

            case BAD_INDEX:
                return new DbxRuntimeException.BadIndex(fullMessage, userError);

            case ILLEGAL_ARGUMENT:
                return new DbxRuntimeException.IllegalArgument(fullMessage, userError);

            case BAD_STATE:
                return new DbxRuntimeException.BadState(fullMessage, userError);

            case MEMORY:
                return new DbxRuntimeException.Memory(fullMessage, userError);

            case SYSTEM:
                return new DbxRuntimeException.System(fullMessage, userError);

            case NOT_CACHED:
                return new DbxRuntimeException.NotCached(fullMessage, userError);

            case INVALID_OPERATION:
                return new DbxException.InvalidOperation(fullMessage, userError);

            case NOT_FOUND:
                return new DbxException.NotFound(fullMessage, userError);

            case EXISTS:
                return new DbxException.Exists(fullMessage, userError);

            case ALREADY_OPEN:
                return new DbxException.AlreadyOpen(fullMessage, userError);

            case PARENT:
                return new DbxException.Parent(fullMessage, userError);

            case DISKSPACE:
                return new DbxException.DiskSpace(fullMessage, userError);

            case DISALLOWED:
                return new DbxException.Disallowed(fullMessage, userError);

            case FILE_IO:
                return new DbxException.FileIO(fullMessage, userError);

            case NETWORK:
                return new DbxException.Network(fullMessage, userError);

            case TIMEOUT:
                return new DbxException.NetworkTimeout(fullMessage, userError);

            case CONNECTION:
                return new DbxException.NetworkConnection(fullMessage, userError);

            case SSL:
                return new DbxException.Ssl(fullMessage, userError);

            case SERVER:
                return new DbxException.Server(fullMessage, userError);

            case AUTH:
                return new DbxException.Unauthorized(fullMessage, userError);

            case QUOTA:
                return new DbxException.Quota(fullMessage, userError);

            case REQUEST:
                return new DbxException.Request(fullMessage, userError);

            case RESPONSE:
                return new DbxException.Response(fullMessage, userError);

            case NO_THUMB:
                return new DbxException.NoThumb(fullMessage, userError);
        }
        // Keep the compiler happy.
        return null;
    }

    private static SparseArray<DbxError> makeErrorCodeMap() {
        // Capacity is set to the number of constants, one entry per code.
        SparseArray<DbxError> newMap = new SparseArray<DbxError>(DbxError.values().length);
        for (DbxError err : DbxError.values()) {
            // Rejects a code that is already in the map, so two constants sharing a code are
            // caught when the class loads instead of one silently replacing the other.
            CoreAssert.isTrue(null == newMap.get(err.getNativeCode()));
            newMap.put(err.getNativeCode(), err);
        }
        return newMap;
    }

    /**
     * Enum constants are created before other static fields in declaration order, so values() is
     * complete when this map is built.
     */
    private final static SparseArray<DbxError> sInstancesByCode = makeErrorCodeMap();
}
