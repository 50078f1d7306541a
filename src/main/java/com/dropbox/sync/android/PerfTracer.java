package com.dropbox.sync.android;

/**
 * Receives performance traces from the native environment; handed to it through
 * {@link EnvExtras#optionalPostInit}.
 */
interface PerfTracer {
}
