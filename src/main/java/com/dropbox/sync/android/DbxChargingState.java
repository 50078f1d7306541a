package com.dropbox.sync.android;

/**
 * Whether the device is charging, as the native environment is told.
 */
enum DbxChargingState {
    UNKNOWN,
    CHARGING,
    NOT_CHARGING,
}
