package com.dropbox.sync.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's network connection as last read.
 */
class CoreNetworkStatus {
    private static final CoreNetworkStatus sInstance = new CoreNetworkStatus();

    private DbxNetworkStatus mStatus = DbxNetworkStatus.NONE;

    static CoreNetworkStatus getInstance() {
        return sInstance;
    }

    /**
     * Reads the connection again from the system.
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
        synchronized (this) {
            mStatus = status;
        }
    }
}
