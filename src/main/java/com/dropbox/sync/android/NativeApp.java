/*
 * Creates and owns one native app instance for a user from an OAuth1 or OAuth2 token. It forwards
 * unlink, account-info fetch and account-info update calls to that instance by handle, and relays
 * two native callbacks to Java listeners. The lifecycle runs in a fixed order: the constructor
 * sets mIsInitialized, deinitialize clears it and tears down the native state, and only after that
 * may finalize free the native memory. The static block loads the native library and runs native
 * class setup before any instance exists.
 */
package com.dropbox.sync.android;

/*package*/ class NativeApp {
    private static final String TAG = NativeApp.class.getName();

    public interface UnlinkListener {
        void onUnlink();
    }
    public interface NeedAccountInfoUpdateListener {
        void onNeedAccountInfoUpdate();
    }
    static {
        NativeLib.ensureLoaded();
        nativeClassInit();
    }
    NativeApp(
        NativeLib lib,
        NativeEnv env,
        String userId,
        DbxToken authToken,
        UnlinkListener unlinkListener,
        NeedAccountInfoUpdateListener updateAccountInfoListener
    ) throws DbxException {
        // The token must be compatible with the environment's app secret; this is checked before
        // any native state is created.
        CoreAssert.isTrue(DbxAccount.isTokenCompatible(env.getConfig().appSecret, authToken));

        mLib = lib;
        mEnv = env;
        mLog = new CoreLogger();
        mUnlinkListener = unlinkListener;
        mUpdateAccountInfoListener = updateAccountInfoListener;

        // The token kind selects the native init: OAuth1 passes its key and secret, OAuth2 passes
        // its single token, and both also pass the env handle and userId.
        if (authToken instanceof DbxToken.OAuth1) {
            DbxToken.OAuth1 oa1 = (DbxToken.OAuth1)authToken;
            mAppHandle = nativeInitOAuth1(env.getNativeHandle(), oa1.key, oa1.secret, userId);

        } else if (authToken instanceof DbxToken.OAuth2) {
            DbxToken.OAuth2 oa2 = (DbxToken.OAuth2)authToken;
            mAppHandle = nativeInitOAuth2(env.getNativeHandle(), oa2.token, userId);

        } else {
            // Any other token type ends construction by throwing what CoreAssert.unimplemented
            // returns, so no instance is returned.
            throw CoreAssert.unimplemented("unexpected token: " + authToken);
        }

        // This check runs only when Java assertions are enabled.
        assert mAppHandle != 0 : "Invalid native app handle.";
        mIsInitialized = true;
    }

    /**
     * Deinit app state and allow NativeApp to be garbage-collected.
     */
    public void deinitialize(boolean clearUserStateData) {
        // The test and the clear happen under the lock, so only one caller goes on to
        // nativeDeinit; that native call then runs outside the lock.
        synchronized(this) {
            // Safe to call deinit multiple times.
            if (!mIsInitialized) return;
            mIsInitialized = false;
        }
        nativeDeinit(mAppHandle, clearUserStateData);
    }

    @Override
    protected void finalize() {
        // Native memory is freed only after deinitialize; an instance that is still initialized is
        // logged as an error and its native side is left alone.
        if (mIsInitialized) {
            mLog.e(TAG, "NativeApp finalized without being deinitialized.");
        } else {
            nativeFree(mAppHandle);
        }
    }

    public synchronized boolean isInitialized() { return mIsInitialized; }

    public NativeLib getNativeLib() { return mLib; }
    public long getNativeHandle() { return mAppHandle; }

    public void unlinkAuth() throws DbxException {
        nativeUnlinkAuth(mAppHandle);
    }
    public DbxAccountInfo getAccountInfo() throws DbxException {
        return nativeGetAccountInfo(mAppHandle, new AccountInfoBuilder());
    }
    public void accountUpdateInfo(DbxAccountInfo2 accountInfo) {
        nativeAccountUpdateInfo(mAppHandle, accountInfo);
    }

    // Called by native code on unlink.
    private void onUnlink() {
        // Exceptions and Errors from the listener are caught and reported instead of being thrown
        // back into the native caller; a null listener is skipped.
        try {
            if (null != mUnlinkListener) mUnlinkListener.onUnlink();
        } catch (RuntimeException ex) {
            CoreAssert.uncaughtExceptionInCallback(ex, CoreLogger.getGlobal(), TAG);
        } catch (Error ex) {
            CoreAssert.uncaughtExceptionInCallback(ex, CoreLogger.getGlobal(), TAG);
        }
    }

    /**
     * Uses the same guard as onUnlink, here for the account-info-update listener.
     */
    private void onNeedAccountInfoUpdate() {
        try {
            if (null != mUpdateAccountInfoListener) mUpdateAccountInfoListener.onNeedAccountInfoUpdate();
        } catch (RuntimeException ex) {
            CoreAssert.uncaughtExceptionInCallback(ex, CoreLogger.getGlobal(), TAG);
        } catch (Error ex) {
            CoreAssert.uncaughtExceptionInCallback(ex, CoreLogger.getGlobal(), TAG);
        }
    }

    private native void nativeAccountUpdateInfo(long appHandle, DbxAccountInfo2 accountInfo);

    //** Privates *******************************************************************************

    private native static void nativeClassInit();
    private native long nativeInitOAuth1(long envHandle, String key, String secret, String userId)
        throws DbxException;
    private native long nativeInitOAuth2(long envHandle, String token, String userId)
        throws DbxException;
    private native void nativeDeinit(long appHandle, boolean clearUserStateData);
    private native void nativeFree(long appHandle);
    private native void nativeUnlinkAuth(long appHandle) throws DbxException;
    private native DbxAccountInfo nativeGetAccountInfo(long appHandle, AccountInfoBuilder builder)
        throws DbxException;

    private final NativeLib mLib;
    private final NativeEnv mEnv;
    private final CoreLogger mLog;

    private final long mAppHandle;

    private final UnlinkListener mUnlinkListener;

    private NeedAccountInfoUpdateListener mUpdateAccountInfoListener;

    private boolean mIsInitialized;

    /**
     * Passed to nativeGetAccountInfo; its create method builds a DbxAccountInfo from five strings,
     * and a DbxException from that constructor propagates to the caller.
     */
    private static class AccountInfoBuilder {
        public AccountInfoBuilder() {}
        public DbxAccountInfo create(
            String userId, String displayName, String userName, String orgName,
            String rawJson
        ) throws DbxException {
            return new DbxAccountInfo(
                userId, displayName, userName, orgName,
                rawJson
            );
        }
    }
}
