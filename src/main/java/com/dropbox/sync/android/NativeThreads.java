/*
 * Builds and manages a fixed group of background threads. The group has either one thread per
 * given Runnable or as many as the native run function reports, and the native kind calls back
 * into native code with its own index. Each thread gets a priority and an uncaught-exception
 * handler when it is created. After that the lifecycle runs one way: initThreads starts the
 * threads once, interruptThreads interrupts them while they run, and joinThreads marks them
 * stopped, then interrupts and waits for each one. The started and stopped flags are guarded by
 * the instance monitor.
 */
package com.dropbox.sync.android;

import java.util.ArrayList;
import java.util.List;

/**
 * This class handles creating the native threads, requested by the
 * native library in the main NativeEnv class. See that class for @javadocs comment
 * on public fields and functions.
 */
class NativeThreads {
    /**
     * These are the Java priorities used for native priorities below, at and above zero; 5 equals
     * Thread.NORM_PRIORITY.
     */
    @SuppressWarnings("unused")
    public static int BACKGROUND_THREAD_PRIORITY = 4;

    @SuppressWarnings("unused")
    public static int NORMAL_THREAD_PRIORITY = 5;

    @SuppressWarnings("unused")
    public static int HIGH_THREAD_PRIORITY = 6;

    /**
     * The thread count, names and priorities are all obtained from the native side for the given
     * run-function handle.
     */
    NativeThreads(long nativeRunFuncHandle, long nativeObjHandle, CoreLogger logger) {
        this(createNativeThreads(logger, nativeRunFuncHandle, nativeObjHandle), logger);
    }

    /**
     * Each Runnable gets its own thread, named name[i] and set to background priority.
     */
    NativeThreads(String name, List<Runnable> runProcs, CoreLogger logger) {
        this(createNativeThreads(logger, name, runProcs), logger);
    }

    /**
     * Rejects an empty thread list and a null logger, and keeps the list it is given.
     */
    private NativeThreads(List<Thread> threads, CoreLogger logger) {
        if (threads.isEmpty()) {
            throw new DbxRuntimeException.IllegalArgument("Expected at least 1 native thread.");
        }
        mLog = logger;
        if (null == mLog) {
            throw new DbxRuntimeException.IllegalArgument("logger shouldn't be null.");
        }
        mThreadCount = threads.size();
        mThreads = threads;
    }

    /**
     * Starts the threads only once; later calls do nothing, so Thread.start, which throws on a
     * second start, is never called twice.
     */
    public synchronized void initThreads() {
        if (!mThreadsStarted) {
            mThreadsStarted = true;
            for (Thread t : mThreads) {
                t.start();
            }
        }
    }

    public synchronized void interruptThreads() {
        // Has no effect before the threads start or once joinThreads has marked them stopped.
        if (mThreadsStarted && !mThreadsStopped) {
            for (Thread t : mThreads) {
                t.interrupt();
            }
        }
    }

    /**
     * The flag is set under the lock but the joining happens outside it, so other synchronized
     * calls are not blocked for the whole wait. If the calling thread is interrupted while
     * waiting, it restores its interrupt flag and stops joining the remaining threads.
     */
    public void joinThreads() {
        synchronized (this) {
            if (!mThreadsStarted) return;

            mThreadsStopped = true;
        }

        for (Thread t : mThreads) {
            t.interrupt();
            try {
                t.join();
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    private static List<Thread> createNativeThreads(CoreLogger logger, String name, List<Runnable> runProcs) {
        int threadCount = runProcs.size();

        if (threadCount <= 0) {
            throw logger.logAndThrow(TAG, new DbxRuntimeException.IllegalArgument("Invalid native thread count: " + threadCount));
        }

        List<Thread> threads = new ArrayList<Thread>(threadCount);

        for (int i = 0; i < threadCount; ++i) {
            Runnable runProc = runProcs.get(i);
            Thread thread = new Thread(runProc, name + "[" + i + "]");

            setupThread(thread, logger, BACKGROUND_THREAD_PRIORITY);
            threads.add(thread);
        }

        return threads;
    }

    /**
     * threadIndex is copied on each pass so that every runnable passes its own index to
     * nativeRunThread. A checked DbxException from native code is rethrown unchecked, so it
     * reaches the uncaught-exception handler.
     */
    private static List<Thread> createNativeThreads(CoreLogger logger, final long nativeRunFuncHandle, final long nativeObjHandle) {
        int threadCount = nativeGetThreadCount(nativeRunFuncHandle);

        if (threadCount <= 0) {
            throw logger.logAndThrow(TAG, new DbxRuntimeException.IllegalArgument("Invalid native thread count: " + threadCount));
        }

        List<Thread> threads = new ArrayList<Thread>(threadCount);

        for (int i = 0; i < threadCount; ++i) {
            final int threadIndex = i;
            Thread thread = new Thread(
                    new Runnable() {
                        @Override
                        public void run() {
                            try {
                                nativeRunThread(nativeRunFuncHandle, nativeObjHandle, threadIndex);
                            }
                            catch (DbxException e) {
                                throw new DbxRuntimeException.Internal("Native thread failed.", e);
                            }
                        }
                    },
                    getNativeThreadName(nativeRunFuncHandle, threadIndex)
            );

            setupThread(thread, logger, nativeToJavaThreadPriority(getNativeThreadPriority(nativeRunFuncHandle, threadIndex)));
            threads.add(thread);
        }

        return threads;
    }

    /**
     * Priority and handler must be set before start; the handler sends any escaped throwable to
     * CoreAssert together with the logger.
     */
    private static void setupThread(Thread thread, final CoreLogger logger, int prio) {
        thread.setPriority(prio);

        thread.setUncaughtExceptionHandler(
                new Thread.UncaughtExceptionHandler() {
                    @Override
                    public void uncaughtException(Thread thread, Throwable ex) {
                        CoreAssert.uncaughtExceptionOnApiThread(thread, ex, logger, TAG);
                    }
                }
        );
    }

    /**
     * Maps only the sign of the native priority: for example, -3 becomes 4, 0 becomes 5 and 2
     * becomes 6.
     */
    private static int nativeToJavaThreadPriority(int nativePrio) {
        if (nativePrio < 0) {
            return BACKGROUND_THREAD_PRIORITY;
        }
        else if (0 == nativePrio) {
            return NORMAL_THREAD_PRIORITY;
        }
        else {
            return HIGH_THREAD_PRIORITY;
        }
    }


    private final List<Thread> mThreads;
    private final int mThreadCount;
    private boolean mThreadsStarted = false;
    private boolean mThreadsStopped = false;
    private final CoreLogger mLog;

    private native static int nativeGetThreadCount(long nativeRunFuncHandle);
    private native static String getNativeThreadName(long nativeRunFuncHandle, int threadIndex);
    private native static int getNativeThreadPriority(long nativeRunFuncHandle, int threadIndex);
    private native static void nativeRunThread(long nativeRunFuncHandle, long nativeObjHandle, int threadIndex) throws DbxException;

    private static final String TAG = NativeThreads.class.getName();
}
