package com.dropbox.sync.android;

/**
 * The device's network connection, as the native environment is told.
 */
enum DbxNetworkStatus {
    /** No connection. */
    NONE,
    /** Connected through Wi-Fi or another unmetered network. */
    UNMETERED,
    /** Connected through a mobile or other metered network. */
    METERED,
}
