package com.dropbox.sync.android;

import java.security.SecureRandom;

/**
 * The source of randomness for the sign-in.
 */
class CoreSecurity {
    private static final SecureRandom sSecureRandom = new SecureRandom();

    static SecureRandom getSecureRandom() {
        return sSecureRandom;
    }
}
