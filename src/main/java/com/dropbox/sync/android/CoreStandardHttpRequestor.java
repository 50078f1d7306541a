package com.dropbox.sync.android;

/**
 * The requestor built on the platform's HTTPS connections, opened through the app's factory when
 * it gave one.
 */
class CoreStandardHttpRequestor extends CoreHttpRequestor {
    private final CoreHttpsURLConnectionFactory mConnectionFactory;

    CoreStandardHttpRequestor(CoreHttpsURLConnectionFactory connectionFactory) {
        mConnectionFactory = connectionFactory;
    }
}
