/*
 * Part of the stand-in for the native core (see README): NativeThreads' natives. A run-functions
 * handle names the threads a native client wants and the loop each of them runs until it is
 * interrupted.
 */
package com.dropbox.sync.android;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@Implements(NativeThreads.class)
public class ShadowNativeThreads {
    /** The threads of one kind of native client. */
    interface RunFuncs {
        String[] threadNames();

        /** Negative for background work, 0 for normal, positive for urgent. */
        int priority(int threadIndex);

        /** Runs the thread's loop for the client behind the handle. */
        void run(long clientHandle, int threadIndex) throws InterruptedException;
    }

    private static RunFuncs funcs(long handle) {
        return NativeHandles.get(handle, RunFuncs.class);
    }

    @Implementation
    protected static int nativeGetThreadCount(long runFuncs) {
        return funcs(runFuncs).threadNames().length;
    }

    @Implementation
    protected static String getNativeThreadName(long runFuncs, int threadIndex) {
        return funcs(runFuncs).threadNames()[threadIndex];
    }

    @Implementation
    protected static int getNativeThreadPriority(long runFuncs, int threadIndex) {
        return funcs(runFuncs).priority(threadIndex);
    }

    @Implementation
    protected static void nativeRunThread(long runFuncs, long clientHandle, int threadIndex) {
        try {
            funcs(runFuncs).run(clientHandle, threadIndex);
        } catch (InterruptedException e) {
            // Interrupted: the client is shutting down, and its threads end.
        }
    }
}
