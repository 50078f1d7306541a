/*
 * Part of the stand-in for the native core (see README): NativeEnv's natives. An env keeps its
 * config and the device state its extras are given; while the network is NONE it does no server
 * work (an unknown network counts as connected).
 */
package com.dropbox.sync.android;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@Implements(NativeEnv.class)
public class ShadowNativeEnv {
    static final class Env {
        final NativeEnv.Config config;
        volatile DbxNetworkStatus network;
        volatile DbxBatteryLevel battery;
        volatile DbxChargingState charging;

        Env(NativeEnv.Config config) {
            this.config = config;
        }

        boolean isOnline() {
            return DbxNetworkStatus.NONE != network;
        }

        /** Fails as the core does for server work while there is no connection. */
        void requireOnline(String context) {
            if (!isOnline()) {
                throw NativeHandles.fail(DbxError.CONNECTION, context, "No network connection.");
            }
        }
    }

    @Implementation
    protected long nativeInit(NativeEnv.Config config) {
        return NativeHandles.put(new Env(config));
    }

    @Implementation
    protected void nativeFree(long handle) {
        NativeHandles.remove(handle);
    }

    /** The extras share the env's state under a handle of their own. */
    @Implementation
    protected EnvExtras nativeGetExtras(long handle) {
        return new EnvExtras(NativeHandles.put(NativeHandles.get(handle, Env.class)));
    }
}
