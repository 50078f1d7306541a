/*
 * Handle-backed wrapper with two forwarding calls, each refused with a RuntimeException once
 * destroy has run.
 */
package com.dropbox.sync.android;

import java.util.concurrent.atomic.AtomicBoolean;

/*package*/ class LogUploaderInterface {
    private native int nativeDestroy(long sharedPtrNative);
    public void destroy() {
        // The atomic getAndSet lets only the first destroy free the native handle; repeated calls
        // are no-ops.
        boolean alreadyDestroyed = mDestroyed.getAndSet(true);
        if (!alreadyDestroyed) {
            nativeDestroy(mSharedPtrHandle);
        }
    }

    public void logUploadThread() {
        if (mDestroyed.get()) throw new RuntimeException("trying to use destroyed object");
        nativeLogUploadThread(mSharedPtrHandle);
    }

    private native void nativeLogUploadThread(long sharedPtrNative);

    public void shutdown() {
        if (mDestroyed.get()) throw new RuntimeException("trying to use destroyed object");
        nativeShutdown(mSharedPtrHandle);
    }

    private native void nativeShutdown(long sharedPtrNative);

    /*package*/ LogUploaderInterface(long sharedPtrHandle) {
        mSharedPtrHandle = sharedPtrHandle;
    }

    private final long mSharedPtrHandle;
    private final AtomicBoolean mDestroyed = new AtomicBoolean(false);
}
