package com.dropbox.sync.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The device's network connection as last read, handed to every live native env so the native
 * library knows whether it can reach the server.
 */
class CoreNetworkStatus {
    private static final String TAG = CoreNetworkStatus.class.getName();
    private static final CoreNetworkStatus sInstance = new CoreNetworkStatus();

    private final List<WeakReference<NativeEnv>> mEnvs = new ArrayList<WeakReference<NativeEnv>>();
    /** Null until the connection is first read. */
    private DbxNetworkStatus mStatus = null;

    static CoreNetworkStatus getInstance() {
        return sInstance;
    }

    /**
     * Hands each later reading to the env, and the last one, if any, at once.
     */
    void addEnv(NativeEnv env) {
        DbxNetworkStatus status;
        synchronized (this) {
            mEnvs.add(new WeakReference<NativeEnv>(env));
            status = mStatus;
        }
        if (null != status) {
            handTo(env, status);
        }
    }

    /**
     * Reads the connection again from the system and hands it to the live envs.
     */
    void updateNetworkStatus(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        DbxNetworkStatus status;
        if (null == info || !info.isConnected()) {
            status = DbxNetworkStatus.NONE;
        } else if (cm.isActiveNetworkMetered()) {
            status = DbxNetworkStatus.METERED;
        } else {
            status = DbxNetworkStatus.UNMETERED;
        }
        List<NativeEnv> envs = new ArrayList<NativeEnv>();
        synchronized (this) {
            mStatus = status;
            for (Iterator<WeakReference<NativeEnv>> it = mEnvs.iterator(); it.hasNext(); ) {
                NativeEnv env = it.next().get();
                if (null == env) {
                    it.remove();
                } else {
                    envs.add(env);
                }
            }
        }
        for (NativeEnv env : envs) {
            handTo(env, status);
        }
    }

    private static void handTo(NativeEnv env, DbxNetworkStatus status) {
        try {
            env.setNetworkStatus(status);
        } catch (DbxException e) {
            CoreLogger.getGlobal().w(TAG, "Failed to hand the network status to a native env.", e);
        }
    }
}
