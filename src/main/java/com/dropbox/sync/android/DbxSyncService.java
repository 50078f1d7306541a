/*
 * Android service kept alive by two counters: live bindings and a start count that callers raise
 * or lower through an intent extra. ActivityTracker turns an activity's lifecycle state into bind,
 * unbind and +1 or -1 start requests. Each unbind and start command calls stopIfUnused, which
 * stops the service once it was started and both counters are zero. While alive, it refreshes
 * CoreNetworkStatus on connectivity changes and user unlock.
 */
package com.dropbox.sync.android;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

@SuppressLint("Registered")
public class DbxSyncService extends Service {
    private static final String TAG = DbxSyncService.class.getName();
    /**
     * Integer delta added to mStartCount; an intent without it counts as 0.
     */
    final static String EXTRA_START_COUNT_INCREMENT = "start-count";

    /**
     * Returned from onBind only so that binding succeeds; clients call nothing on it.
     */
    class LocalBinder extends Binder {
    }

    private final CoreLogger mLog;
    private final LocalBinder mBinder = new LocalBinder();
    private final NetworkReceiver mNetworkReceiver = new NetworkReceiver();

    /**
     * Incremented in onBind and onRebind and decremented in onUnbind; going below zero throws.
     */
    private int mBindCount = 0;
    private int mStartCount = 0;
    /**
     * Set once a counted start command arrives, and cleared only when stopSelfResult reports the
     * stop took effect.
     */
    private boolean mStarted = false;
    /**
     * Passed to stopSelfResult, which refuses to stop if a newer start id has been delivered
     * since.
     */
    private int mLatestStartId = -1;

    /**
     * Keeps track of an Activity's state as far as we care about it for starting
     * and binding for the sync service. This makes sure these states are bound
     * and unbound properly across the Activity's lifecycle.
     */
    static class ActivityTracker {
        /**
         * Example: IDLE to FOREGROUND binds and sends +1; FOREGROUND to BACKGROUND keeps the
         * binding and sends -1; BACKGROUND to IDLE unbinds.
         */
        public static enum State {
            FOREGROUND(true, true), // Activity is in the foreground.
            BACKGROUND(true, false), // Activity is paused or stopped, but still in memory.
            IDLE(false, false); // Activity is destroyed, or not fully initialized yet.

            private final boolean mShouldBind;
            private final boolean mShouldStart;

            private State(boolean shouldBind, boolean shouldStart) {
                mShouldBind = shouldBind;
                mShouldStart = shouldStart;
            }

            public boolean shouldBind() {
                return mShouldBind;
            }

            public boolean shouldStart() {
                return mShouldStart;
            }
        }

        private final Connection mConnection = new Connection();
        private final Context mContext;
        private State mState;

        ActivityTracker(Context context) {
            mState = State.IDLE;
            mContext = context;
        }

        @Override
        protected void finalize() throws Throwable {
            // A tracker collected while not IDLE would still hold a binding or a start count, so
            // reaching here in that state is reported as a bad state.
            if (State.IDLE != mState) {
                throw CoreLogger.getGlobal().logAndThrow(TAG, new DbxRuntimeException.BadState(
                                                                 "ActivityTracker destroyed when still active."));
            }
            super.finalize();
        }

        /**
         * Compares the bind and start flags of the old and new states separately, so each
         * transition issues at most one bind change and one start change.
         */
        public final synchronized void setState(State newState) {
            if (newState == mState) {
                return;
            }

            // Bind to or unbind from the sync service.
            if (newState.shouldBind() && !mState.shouldBind()) {
                CoreLogger.getGlobal().v(TAG, "ActivityTracker: Binding");
                final Intent svcIntent = makeIntent(mContext);
                // bindService returns false when the service cannot be found, which is the case
                // the message describes.
                if (!mContext.bindService(svcIntent, mConnection, BIND_AUTO_CREATE)) {
                    throw new DbxRuntimeException.System("Unable to bind to DbxSyncService.  Did " +
                                                         "you remember to include it in the application manifest?");
                }
            } else if (!newState.shouldBind() && mState.shouldBind()) {
                CoreLogger.getGlobal().v(TAG, "ActivityTracker: Unbinding");
                mContext.unbindService(mConnection);
            }

            // Adjust the service's start count.
            if (newState.shouldStart() && !mState.shouldStart()) {
                CoreLogger.getGlobal().v(TAG, "ActivityTracker: Start(+1)");
                final Intent svcIntent = makeIntent(mContext, 1);
                // startService returns null when the service component does not exist.
                if (null == mContext.startService(svcIntent)) {
                    throw new DbxRuntimeException.System("Unable to start DbxSyncService.  Did " +
                                                         "you remember to include it in the application manifest?");
                }
            } else if (!newState.shouldStart() && mState.shouldStart()) {
                CoreLogger.getGlobal().v(TAG, "ActivityTracker: Start(-1)");
                final Intent svcIntent = makeIntent(mContext, -1);
                // The decrement is sent without a result check.
                mContext.startService(svcIntent);
            }

            // Update the state.
            mState = newState;
        }

        /**
         * The binding alone keeps the service alive, so both callbacks are empty.
         */
        private class Connection implements ServiceConnection {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Don't care.
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Don't care.
            }
        }
    }

    public DbxSyncService() {
        mLog = CoreLogger.getGlobal();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mLog.i(TAG, "DbxSyncService starting.");
        // Registered here and unregistered in onDestroy; the two calls must pair, because
        // unregistering a receiver that is not registered throws.
        mNetworkReceiver.register();
        // Reads the current status once, since a broadcast arrives only on a later change.
        CoreNetworkStatus.getInstance().updateNetworkStatus(this);
    }

    @Override
    public void onDestroy() {
        mLog.i(TAG, "DbxSyncService stopping.");
        mNetworkReceiver.unregister();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning the binder keeps the system-managed binding alive until onUnbind.
        mBindCount += 1;
        mLog.v(TAG, "DbxSyncService.onBind: \t\t\t\t\tbc=" + mBindCount + " \tsc=" + mStartCount);
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        mBindCount += 1;
        mLog.v(TAG, "DbxSyncService.onRebind: \t\t\t\tbc=" + mBindCount + " \tsc=" + mStartCount);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        mBindCount -= 1;
        mLog.v(TAG, "DbxSyncService.onUnbind: \t\t\t\tbc=" + mBindCount + " \tsc=" + mStartCount);
        if (mBindCount < 0) {
            throw mLog.logAndThrow(TAG, new DbxRuntimeException.Internal("Invalid bind count " +
                                                                         mBindCount + " after onUnbind()."));
        }
        stopIfUnused();
        // Returning true asks the system to call onRebind for later binds, which is where
        // mBindCount is raised again.
        return true;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // Pre-ECLAIR entry point; it carries no flags, so 0 is passed and the start is always
        // counted.
        mLog.v(TAG, "DbxSyncService.onStartCommand(" + startId + ", no-flags, " + startId + ")");
        handleStartCommand(intent, 0, startId);
    }

    @TargetApi(Build.VERSION_CODES.ECLAIR)
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mLog.v(TAG, "DbxSyncService.onStartCommand(" + startId + ", " + flags + ", " + startId + ")");
        return handleStartCommand(intent, flags, startId);
    }

    private int handleStartCommand(Intent intent, int flags, int startId) {
        mLatestStartId = startId;
        // Retried or redelivered intents, and the null intent of a restart, are not counted, so no
        // delta is applied twice; stopIfUnused still runs.
        if (null != intent && 0 == (flags & (START_FLAG_RETRY | START_FLAG_REDELIVERY))) {
            mStarted = true;
            final int adjustment = intent.getIntExtra(EXTRA_START_COUNT_INCREMENT, 0);
            mStartCount += adjustment;
            mLog.v(TAG, "DbxSyncService.handleStartCommand(" + startId + ", " +
                   adjustment + "): \tbc=" + mBindCount + " \tsc=" + mStartCount);
            if (mStartCount < 0) {
                throw mLog.logAndThrow(TAG, new DbxRuntimeException.Internal("Invalid start count " +
                                                                             mStartCount + " after handleStartCommand(" + adjustment + ")."));
            }
        }
        stopIfUnused();
        // Not sticky: after being killed, the system does not recreate the service just to deliver
        // a null intent.
        return START_NOT_STICKY;
    }

    private void stopIfUnused() {
        // Example: with bc=1 and sc=0, the service stays up; after the final onUnbind makes bc=0,
        // it stops.
        if (mStarted && 0 == mBindCount && 0 == mStartCount) {
            final boolean stopping = stopSelfResult(mLatestStartId);
            mLog.v(TAG, "DbxSyncService.stopSelfResult(" + mLatestStartId + ") -> " + stopping);
            // If a newer start arrived, the stop is refused and mStarted stays true, so a later
            // check can try again with the newer id.
            mStarted = !stopping;
        }
    }

    private static Intent makeIntent(Context context) {
        return new Intent(context, DbxSyncService.class);
    }

    /**
     * Builds the start intent that carries the +1 or -1 delta read by handleStartCommand.
     */
    private static Intent makeIntent(Context context, int startCountIncrement) {
        final Intent intent = makeIntent(context);
        intent.putExtra(EXTRA_START_COUNT_INCREMENT, startCountIncrement);
        return intent;
    }

    private class NetworkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both connectivity changes and user unlock trigger the same status refresh from the
            // service's context.
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action) ||
                Intent.ACTION_USER_PRESENT.equals(action)) {
                CoreNetworkStatus.getInstance().updateNetworkStatus(DbxSyncService.this);
            }
        }

        public void register() {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            registerReceiver(this, filter);
        }

        public void unregister() {
            unregisterReceiver(this);
        }
    }
}
