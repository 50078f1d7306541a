/*
 * Wraps a native object reached through a long handle. It exposes environment operations such as
 * device battery and network state, a post-init step, account login and two-factor steps,
 * account-info lookup and parsing, and Gandalf setup and lookup. Each public method except destroy
 * first checks the shared destroyed flag and throws a RuntimeException once it is set. Otherwise
 * it forwards its arguments, with the handle, to a matching native method. destroy must be the
 * last call, because every other call fails after it.
 */
package com.dropbox.sync.android;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/*package*/ class EnvExtras {
    /**
     * Releases the native object for the handle; reached only through destroy, and at most once
     * per instance.
     */
    private native int nativeDestroy(long sharedPtrNative);
    public void destroy() {
        // getAndSet does the check and the mark in one atomic step, so when several threads call
        // destroy only the first sees false and frees the handle; later calls do nothing.
        boolean alreadyDestroyed = mDestroyed.getAndSet(true);
        if (!alreadyDestroyed) {
            nativeDestroy(mSharedPtrHandle);
        }
    }

    public void optionalPostInit(PerfTracer perfTracer) {
        // Use after destroy is refused here, before a possibly freed handle reaches native code;
        // the same guard opens each method below.
        if (mDestroyed.get()) throw new RuntimeException("trying to use destroyed object");
        nativeOptionalPostInit(mSharedPtrHandle, perfTracer);
    }

    private native void nativeOptionalPostInit(long sharedPtrNative, PerfTracer perfTracer);

    /*package*/ EnvExtras(long sharedPtrHandle) {
        mSharedPtrHandle = sharedPtrHandle;
    }
    public void setBatteryChargingState(DbxChargingState chargingState) {
        if (mDestroyed.get()) throw new RuntimeException("trying to use destroyed object");
        nativeSetBatteryChargingState(mSharedPtrHandle, chargingState);
    }

    private native void nativeSetBatteryChargingState(long sharedPtrNative, DbxChargingState chargingState);

    public void setBatteryLevel(DbxBatteryLevel level) {
        if (mDestroyed.get()) throw new RuntimeException("trying to use destroyed object");
        nativeSetBatteryLevel(mSharedPtrHandle, level);
    }

    private native void nativeSetBatteryLevel(long sharedPtrNative, DbxBatteryLevel level);

    public void setNetworkStatus(DbxNetworkStatus status) {
        if (mDestroyed.get()) throw new RuntimeException("trying to use destroyed object");
        nativeSetNetworkStatus(mSharedPtrHandle, status);
    }

    private native void nativeSetNetworkStatus(long sharedPtrNative, DbxNetworkStatus status);
    public DbxNetworkStatus getNetworkStatus() {
        if (mDestroyed.get()) throw new RuntimeException("trying to use destroyed object");
        return nativeGetNetworkStatus(mSharedPtrHandle);
    }
    private native DbxNetworkStatus nativeGetNetworkStatus(long sharedPtrNative);

    /**
     * Returns the native login result unchanged; no argument is checked on the Java side, so null
     * or empty strings pass straight through to native code.
     */
    public DbxLoginResultWStatus login(String email, String password, String requireRole) {
        if (mDestroyed.get()) throw new RuntimeException("trying to use destroyed object");
        return nativeLogin(mSharedPtrHandle, email, password, requireRole);
    }

    private native DbxLoginResultWStatus nativeLogin(long sharedPtrNative,
            String email, String password, String requireRole);
    public DbxHttpStatus twofactorResend(String twofactorCheckpoint) {
        if (mDestroyed.get()) throw new RuntimeException("trying to use destroyed object");
        return nativeTwofactorResend(mSharedPtrHandle, twofactorCheckpoint);
    }

    private native DbxHttpStatus nativeTwofactorResend(long sharedPtrNative,
            String twofactorCheckpoint);
    /**
     * Passes the checkpoint string and the entered code together to native code and returns its
     * result object as is.
     */
    public DbxLoginInfoWStatus twofactorVerify(String twofactorCheckpoint, String code) {
        if (mDestroyed.get()) throw new RuntimeException("trying to use destroyed object");
        return nativeTwofactorVerify(mSharedPtrHandle, twofactorCheckpoint, code);
    }

    private native DbxLoginInfoWStatus nativeTwofactorVerify(long sharedPtrNative,
            String twofactorCheckpoint,
            String code);
    public void passwordReset(String email) {
        if (mDestroyed.get()) throw new RuntimeException("trying to use destroyed object");
        nativePasswordReset(mSharedPtrHandle, email);
    }

    private native void nativePasswordReset(long sharedPtrNative, String email);

    public DbxLoginInfoWStatus createAccount(String email, String password, String firstName, String lastName) {
        if (mDestroyed.get()) throw new RuntimeException("trying to use destroyed object");
        return nativeCreateAccount(mSharedPtrHandle, email, password, firstName, lastName);
    }

    private native DbxLoginInfoWStatus nativeCreateAccount(long sharedPtrNative,
            String email, String password, String firstName, String lastName);
    public DbxAccountInfo2 accountInfo(String key, String secret) {
        if (mDestroyed.get()) throw new RuntimeException("trying to use destroyed object");
        return nativeAccountInfo(mSharedPtrHandle, key, secret);
    }

    private native DbxAccountInfo2 nativeAccountInfo(long sharedPtrNative,
            String key, String secret);
    public DbxAccountInfo2 accountInfoFromRawJson(String jsonStr) {
        if (mDestroyed.get()) throw new RuntimeException("trying to use destroyed object");
        return nativeAccountInfoFromRawJson(mSharedPtrHandle, jsonStr);
    }

    private native DbxAccountInfo2 nativeAccountInfoFromRawJson(long sharedPtrNative, String jsonStr);

    /**
     * Hands the cache path and the default feature list to native code as given; nothing is copied
     * or checked here.
     */
    public void gandalfInit(String cachePath, ArrayList<DbxFeatureInfo> defaultVariants) {
        if (mDestroyed.get()) throw new RuntimeException("trying to use destroyed object");
        nativeGandalfInit(mSharedPtrHandle, cachePath, defaultVariants);
    }

    private native void nativeGandalfInit(long sharedPtrNative, String cachePath, ArrayList<DbxFeatureInfo> defaultVariants);
    /**
     * The returned Gandalf has its own handle and its own destroyed flag, so destroying this
     * object does not mark it destroyed.
     */
    public Gandalf getGandalfInstance() {
        if (mDestroyed.get()) throw new RuntimeException("trying to use destroyed object");
        return nativeGetGandalfInstance(mSharedPtrHandle);
    }

    private native Gandalf nativeGetGandalfInstance(long sharedPtrNative);

    /**
     * Fixed at construction and passed as the first argument of every native call.
     */
    private final long mSharedPtrHandle;
    /**
     * Set once by destroy and never cleared, so an instance cannot be reused afterwards.
     */
    private final AtomicBoolean mDestroyed = new AtomicBoolean(false);
}
