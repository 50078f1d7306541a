package com.dropbox.sync.android;

/**
 * Makes the HTTP requests the native library asks for.
 */
abstract class CoreHttpRequestor {
}
