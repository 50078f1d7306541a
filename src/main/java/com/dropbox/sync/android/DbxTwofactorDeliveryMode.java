package com.dropbox.sync.android;

/**
 * How a two-factor code reaches the user.
 */
enum DbxTwofactorDeliveryMode {
    /**
     * Reordering the constants changes their ordinal() and natural ordering.
     */
    SMS,
    AUTHENTICATOR_APP,
}
