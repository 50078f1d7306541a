/*
 * Wraps a native Gandalf object behind a long handle and forwards two server calls and a variant
 * lookup to it. Every call after destroy throws a RuntimeException, and the atomic flag lets
 * destroy free the native side only once.
 */
package com.dropbox.sync.android;

import java.util.concurrent.atomic.AtomicBoolean;

/*package*/ class Gandalf {
    private native int nativeDestroy(long sharedPtrNative);
    public void destroy() {
        boolean alreadyDestroyed = mDestroyed.getAndSet(true);
        if (!alreadyDestroyed) {
            nativeDestroy(mSharedPtrHandle);
        }
    }

    /*package*/ Gandalf(long sharedPtrHandle) {
        mSharedPtrHandle = sharedPtrHandle;
    }
    public void getGandalfFromServer() {
        if (mDestroyed.get()) throw new RuntimeException("trying to use destroyed object");
        nativeGetGandalfFromServer(mSharedPtrHandle);
    }

    private native void nativeGetGandalfFromServer(long sharedPtrNative);

    public void getGandalfFromServerNoAuth() {
        if (mDestroyed.get()) throw new RuntimeException("trying to use destroyed object");
        nativeGetGandalfFromServerNoAuth(mSharedPtrHandle);
    }

    private native void nativeGetGandalfFromServerNoAuth(long sharedPtrNative);
    /**
     * Returns the native string for featureName unchanged; no Java-side default is applied, so the
     * caller gets whatever native code returns for an unknown feature.
     */
    public String getVariant(String featureName) {
        if (mDestroyed.get()) throw new RuntimeException("trying to use destroyed object");
        return nativeGetVariant(mSharedPtrHandle, featureName);
    }

    private native String nativeGetVariant(long sharedPtrNative,
             String featureName);

    private final long mSharedPtrHandle;
    private final AtomicBoolean mDestroyed = new AtomicBoolean(false);
}
