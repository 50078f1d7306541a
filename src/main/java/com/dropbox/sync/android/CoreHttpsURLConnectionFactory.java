package com.dropbox.sync.android;

/**
 * Lets an app open the library's HTTPS connections itself, for example to set its own TLS
 * configuration. See {@link DbxConfig#httpsUrlConnectionConstructor}.
 */
public interface CoreHttpsURLConnectionFactory {
}
