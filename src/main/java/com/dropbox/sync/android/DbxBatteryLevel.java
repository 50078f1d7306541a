package com.dropbox.sync.android;

/**
 * How full the device's battery is, as the native environment is told.
 */
enum DbxBatteryLevel {
    /**
     * Reordering the constants changes their ordinal() and natural ordering.
     */
    UNKNOWN,
    LOW,
    OK,
}
