/*
 * Static helpers that report failures through the global CoreLogger, then either throw
 * DbxRuntimeException.Internal or, for uncaught exceptions, pass the message and cause to
 * CoreAndroidUtil.exitOnFatalError.
 */
package com.dropbox.sync.android;

/** Static methods for verifying assertions about the system.
 */
class CoreAssert
{
    private static final String TAG = CoreAssert.class.getName();

    public CoreAssert(){ }

    /** Throws a runtime exception if the parameter is not {@code true}. */
    public static void isTrue(boolean b) {
        if (b)
            return;
        else {
            DbxRuntimeException.Internal ex =
                new DbxRuntimeException.Internal("Assertion failed.");
            CoreLogger logger = CoreLogger.getGlobal();
            logger.e(TAG, "Assertion failed.", ex);
            throw ex;
        }
    }

    /**
     * Always throws; the declared return type lets callers write throw
     * CoreAssert.unimplemented(name) so the compiler sees that path end.
     */
    static DbxRuntimeException.Internal unimplemented(String fn){
        String msg = "Unimplemented feature: " + fn;
        DbxRuntimeException.Internal ex = new DbxRuntimeException.Internal(msg);
        CoreLogger logger = CoreLogger.getGlobal();
        logger.e(TAG, msg, ex);
        throw ex;
    }

    /** Posts an error and throws {@link DbxRuntimeException.Internal}. */
    public static DbxRuntimeException.Internal unrecoverable(String msg, Throwable ex) {
        // The given Throwable becomes the cause, so the logged trace keeps it; whatever
        // logAndThrow returns is what gets thrown.
        DbxRuntimeException.Internal e = new DbxRuntimeException.Internal(msg);
        e.initCause(ex);
        CoreLogger logger = CoreLogger.getGlobal();
        throw logger.logAndThrow(TAG, e);
    }

    public static void uncaughtExceptionOnApiThread(Thread t,
                                                    Throwable ex,
                                                    CoreLogger logger,
                                                    String tag) {
        // Logs under the caller's tag, not this class's, and puts the thread name in the message
        // so the fatal report shows which API thread failed.
        String msg = "Uncaught exception on Sync API thread " + t.getName() + ".";
        logger.e(tag, msg, ex);
        CoreAndroidUtil.exitOnFatalError(msg, ex, false);
    }

    public static void uncaughtExceptionInCallback(Throwable ex,
                                                   CoreLogger logger,
                                                   String tag) {
        // Same path as the thread case, but without a thread name, for exceptions escaping user
        // callbacks.
        String msg = "Uncaught exception in API callback.";
        logger.e(tag, msg, ex);
        CoreAndroidUtil.exitOnFatalError(msg, ex, false);
    }
}
