package com.dropbox.sync.android;

import android.content.Context;
import android.util.Log;

import com.dropbox.ledger.android.Ledger;

/**
 * Writes the library's log lines to the Android log. The global logger, once initialized with a
 * ledger, also hands each line to that ledger.
 */
class CoreLogger {
    private static CoreLogger sGlobal = new CoreLogger();

    private final Ledger mLedger;

    CoreLogger() {
        this(null);
    }

    private CoreLogger(Ledger ledger) {
        mLedger = ledger;
    }

    static synchronized CoreLogger getGlobal() {
        return sGlobal;
    }

    static synchronized void globalInitialize(Context appContext, CoreConfig config, Ledger ledger) {
        sGlobal = new CoreLogger(ledger);
        sGlobal.i(CoreLogger.class.getName(), "Logging for app key " + config.publicConfig.appKey
                + " in " + appContext.getPackageName() + ".");
    }

    void v(String tag, String msg) {
        log(Log.VERBOSE, tag, msg, null);
    }

    void d(String tag, String msg) {
        log(Log.DEBUG, tag, msg, null);
    }

    void i(String tag, String msg) {
        log(Log.INFO, tag, msg, null);
    }

    void w(String tag, String msg) {
        log(Log.WARN, tag, msg, null);
    }

    void w(String tag, String msg, Throwable ex) {
        log(Log.WARN, tag, msg, ex);
    }

    void e(String tag, String msg) {
        log(Log.ERROR, tag, msg, null);
    }

    void e(String tag, String msg, Throwable ex) {
        log(Log.ERROR, tag, msg, ex);
    }

    /**
     * Logs the exception as an error, then throws it. The return type lets callers write
     * {@code throw log.logAndThrow(...)}.
     */
    <T extends RuntimeException> T logAndThrow(String tag, T ex) {
        e(tag, String.valueOf(ex.getMessage()), ex);
        throw ex;
    }

    private void log(int priority, String tag, String msg, Throwable ex) {
        String line = (null == ex) ? msg : msg + '\n' + Log.getStackTraceString(ex);
        Log.println(priority, tag, line);
        if (null != mLedger) {
            mLedger.log(tag + ": " + line);
        }
    }
}
