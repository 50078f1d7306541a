package com.dropbox.sync.android;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs the library's background work for accounts on one thread of its own.
 */
class CoreBackgroundProcessor {
    private static final String TAG = CoreBackgroundProcessor.class.getName();
    private static final CoreBackgroundProcessor sInstance = new CoreBackgroundProcessor();

    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "CoreBackgroundProcessor");
            t.setDaemon(true);
            return t;
        }
    });
    private Context mAppContext;

    static CoreBackgroundProcessor getInstance() {
        return sInstance;
    }

    synchronized void setContext(Context appContext) {
        mAppContext = appContext;
    }

    /**
     * Tells the server that an account unlinked here, so its token is revoked, then lets the
     * account manager forget it. If the server can't be told, the account stays stored as
     * unlinked and is sent again at the next start. A server that already refuses the token has
     * nothing left to revoke.
     */
    void notifyServerOfLocalUnlink(final DbxAccount acct) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The connection is read first, so the attempt knows whether it can reach the
                // server.
                Context appContext;
                synchronized (CoreBackgroundProcessor.this) {
                    appContext = mAppContext;
                }
                if (null != appContext) {
                    CoreNetworkStatus.getInstance().updateNetworkStatus(appContext);
                }
                try {
                    acct.getNativeApp().unlinkAuth();
                } catch (DbxException.Unauthorized e) {
                    CoreLogger.getGlobal().i(TAG, "Token of uid='" + acct.getUserId() + "' already revoked.");
                } catch (DbxException e) {
                    CoreLogger.getGlobal().w(TAG, "Failed to tell the server of unlink for uid='"
                            + acct.getUserId() + "'.", e);
                    return;
                }
                acct.getCoreAccountManager().onServerNotifiedOfUnlink(acct);
            }
        });
    }
}
