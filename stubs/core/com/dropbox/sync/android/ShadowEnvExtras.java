/*
 * Part of the stand-in for the native core (see README): EnvExtras' natives for the device state
 * an env is given. The login, two-factor and feature-flag natives are reached by no job and have
 * no stand-in.
 */
package com.dropbox.sync.android;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@Implements(EnvExtras.class)
public class ShadowEnvExtras {
    private static ShadowNativeEnv.Env env(long handle) {
        return NativeHandles.get(handle, ShadowNativeEnv.Env.class);
    }

    @Implementation
    protected void nativeSetBatteryChargingState(long handle, DbxChargingState state) {
        env(handle).charging = state;
    }

    @Implementation
    protected void nativeSetBatteryLevel(long handle, DbxBatteryLevel level) {
        env(handle).battery = level;
    }

    @Implementation
    protected void nativeSetNetworkStatus(long handle, DbxNetworkStatus status) {
        env(handle).network = status;
    }

    @Implementation
    protected DbxNetworkStatus nativeGetNetworkStatus(long handle) {
        return env(handle).network;
    }
}
