/*
 * Creates and holds the native environment handle that NativeDatastoreManager's local constructor
 * is built on. The constructor turns a CoreConfig, the Android context and an optional Ledger into
 * a Config of host, app, locale and device strings, passes it to nativeInit, and keeps the
 * returned handle. The EnvExtras fetched for that handle take battery, charging and network
 * updates from the public setters. The two refresh callbacks pass calls on to an optional
 * RefreshEnvCallbacks. finalize frees the handle, and makeLogUploader and createHttpRequestor hand
 * out helpers tied to the handle or the config.
 */
package com.dropbox.sync.android;

import android.content.Context;

import com.dropbox.ledger.android.Ledger;

import java.util.Locale;

class NativeEnv
{
    private static final String TAG = NativeEnv.class.getName();
    private final NativeLib mLib;

    // Native Library Initialization and Finalization
    static {
        NativeLib.ensureLoaded();
        nativeClassInit();
    }

    static private native void nativeClassInit();

    // Constructors
    NativeEnv(NativeLib lib, Context appContext, CoreConfig coreConfig, Ledger ledger)
        throws DbxException
    {
        // Chains to the five-argument constructor with no refresh callbacks, which in turn passes
        // a null PerfTracer to the full constructor.
        this(lib, appContext, coreConfig, ledger, null);
    }

    NativeEnv(NativeLib lib, Context appContext, CoreConfig coreConfig, Ledger ledger, RefreshEnvCallbacks refreshCallbacks)
        throws DbxException
    {
        this(lib, appContext, coreConfig, ledger, null, refreshCallbacks);
    }

    NativeEnv(NativeLib lib, Context appContext, CoreConfig coreConfig, Ledger ledger,
              PerfTracer perfTracer, RefreshEnvCallbacks refreshCallbacks) throws DbxException
    {
        mLib = lib;
        mLedger = ledger;
        mLog = new CoreLogger();
        mConfig = new Config(appContext, coreConfig, mLedger);
        mRefreshEnvCallbacks = refreshCallbacks;
        // The flag below is set only after doInitialize returns, so an exception from nativeInit
        // or nativeGetExtras leaves it false.
        mEnvHandle  = doInitialize(mConfig, perfTracer);
        mIsInitialized = true;
    }

    /**
     * The extras can only be fetched once nativeInit has produced the handle, and optionalPostInit
     * runs on them only when a PerfTracer is given.
     */
    private long doInitialize(Config config, PerfTracer perfTracer) throws DbxException {
        long envHandle = nativeInit(config);
        assert (envHandle != 0) : "Invalid native app handle.";
        mExtras = nativeGetExtras(envHandle);
        if (perfTracer != null) {
            mExtras.optionalPostInit(perfTracer);
        }
        return envHandle;
    }

    @Override
    protected void finalize() {
        // An env has no deinit, so the handle is freed here once native init succeeded. If the
        // constructor threw, there is no handle to free.
        if (mIsInitialized) {
            nativeFree(mEnvHandle);
        }
        else {
            mLog.e(TAG, "NativeEnv finalized without being initialized.");
        }
    }

    // Public Operations.
    public long getNativeHandle() {
        return mEnvHandle;
    }

    public Config getConfig() {
        return mConfig;
    }

    public CoreHttpRequestor createHttpRequestor() {
        // Each call builds a new requestor on the connection factory taken from the config.
        return new CoreStandardHttpRequestor(mConfig.httpsUrlConnectionConstructor);
    }

    // Static Methods
    private static boolean isMainThread() {
        // Static, with no instance logger, so failures go to the global CoreLogger. Unlike
        // addDbInfo and createStatus, a RuntimeException or Error is reported and then swallowed,
        // and false is returned instead of rethrowing.
        try {
            return CoreAndroidUtil.isUiThread();
        }
        catch (RuntimeException e) { CoreAssert.uncaughtExceptionInCallback(e, CoreLogger.getGlobal(), TAG); }
        catch (Error e) { CoreAssert.uncaughtExceptionInCallback(e, CoreLogger.getGlobal(), TAG); }
        return false;
    }

    // Native Methods
    private native long nativeInit(Config config) throws DbxException;
    private native void nativeFree(long nativeHandle);
    private native EnvExtras nativeGetExtras(long nativeHandle);
    private native LogUploaderInterface nativeMakeLogUploader(long nativeHandle)
       throws DbxException;

    public LogUploaderInterface makeLogUploader()
        throws DbxException
    {
        // Passes this env's handle to nativeMakeLogUploader and returns the uploader it gives
        // back, letting its DbxException through.
        return nativeMakeLogUploader(mEnvHandle);
    }

    // Miscellaneous Static Constants and Definitions.
    public static final int LOG_DEBUG = 0, LOG_INFO = 1, LOG_WARNING = 2, LOG_ERROR = 3;

    /**
     * Optional hooks; when none are given, both refresh callbacks below do nothing.
     */
    static interface RefreshEnvCallbacks {
        void refreshBatteryAndChargingState();
        void refreshNetworkState();
    }

    public static class Config {
        /**
         * Each required value is copied from coreConfig or read from the device and checked, and a
         * missing one throws NullPointerException named after the field. appSecret and
         * httpsUrlConnectionConstructor are copied without a check and may be null.
         */
        Config(Context appContext, CoreConfig coreConfig, Ledger ledger) {
            // Checked first because the later field reads all go through coreConfig.
            if (null == coreConfig) {
                throw new NullPointerException("coreConfig");
            }

            this.apiHost = coreConfig.hosts.api;
            if(null == this.apiHost) {
                throw new NullPointerException("apiHost");
            }

            this.apiDebugHost = coreConfig.hosts.apiDebug;
            if (null == this.apiDebugHost) {
                throw new NullPointerException("apiDebugHost");
            }

            this.contentHost = coreConfig.hosts.content;
            if (null == this.contentHost) {
                throw new NullPointerException("contentHost");
            }

            this.webHost = coreConfig.hosts.web;
            if (null == this.webHost) {
                throw new NullPointerException("webHost");
            }

            this.notifyHost = coreConfig.hosts.notify;
            if (null == this.notifyHost) {
                throw new NullPointerException("notifyHost");
            }

            this.appKey = coreConfig.publicConfig.appKey;
            if (null == this.appKey) {
                throw new NullPointerException("appKey");
            }

            this.appSecret = coreConfig.publicConfig.appSecret;

            Locale l = Locale.getDefault();
            if (null == l) {
                throw new NullPointerException("Locale.getDefault()");
            }
            // Language and country are joined with an underscore, so English in the US gives
            // en_US.
            this.locale = l.getLanguage() + "_" + l.getCountry();

            this.userAgent = coreConfig.userAgent;
            if (null == this.userAgent) {
                throw new NullPointerException("userAgent");
            }

            this.logSystemManufacturer = CoreAndroidUtil.getSystemManufacturer();
            if (null == this.logSystemManufacturer) {
                throw new NullPointerException("logSystemManufacturer");
            }
            
            this.logSystemModel = CoreAndroidUtil.getSystemModel();
            if (null == this.logSystemModel) {
                throw new NullPointerException("logSystemModel");
            }

            this.logSystemVersion = CoreAndroidUtil.getSystemVersion();
            if (null == this.logSystemVersion) {
                throw new NullPointerException("logSystemVersion");
            }

            this.logScreenSize = CoreAndroidUtil.getScreenSize(appContext);
            if (null == this.logScreenSize) {
                throw new NullPointerException("logScreenSize");
            }
            
            // The numeric density is turned into text with String.valueOf, and the memory class
            // below is converted the same way.
            this.logScreenDensity = String.valueOf(CoreAndroidUtil.getScreenDensity(appContext));
            if (null == this.logScreenDensity) {
                throw new NullPointerException("logScreenDensity");
            }

            this.logMemoryAvailableMb = String.valueOf(CoreAndroidUtil.getLargeMemoryClass(appContext));
            if (null == this.logMemoryAvailableMb) {
                throw new NullPointerException("logMemoryAvailableMb");
            }

            this.logAppName = coreConfig.appName;
            if (null == this.logAppName) {
                throw new NullPointerException("logAppName");
            }

            this.logAppVersion = coreConfig.appVersion;
            if (null == this.logAppVersion) {
                throw new NullPointerException("logAppVersion");
            }

            this.logDeviceId = coreConfig.deviceId;
            if (null == this.logDeviceId) {
                throw new NullPointerException("logDeviceId");
            }

            // With no ledger, both ledger fields are 0; otherwise they hold the two values from
            // ledger.getHandles().
            if (ledger != null) {
                Ledger.NativeLedgerHandles nativeLedgerHandles = ledger.getHandles();
                this.ledgerHandles = nativeLedgerHandles.mHandles;
                this.ledgerContext = nativeLedgerHandles.mContext;
            }
            else {
                this.ledgerContext = 0;
                this.ledgerHandles = 0;
            }
            this.httpsUrlConnectionConstructor =
                    coreConfig.publicConfig.httpsUrlConnectionConstructor;
        }

        public final String apiHost;
        public final String apiDebugHost;
        public final String contentHost;
        public final String webHost;
        public final String notifyHost;
        public final String appKey;
        public final String appSecret;
        public final String locale;
        public final String userAgent;
        /**
         * The same for every Config, unlike the other fields, which come from coreConfig or the
         * device.
         */
        public final String systemName = "android";

        public final String logSystemManufacturer;
        public final String logSystemModel;
        public final String logSystemVersion;
        public final String logScreenSize;
        public final String logScreenDensity;
        public final String logMemoryAvailableMb;
        public final String logAppName;
        public final String logAppVersion;
        public final String logDeviceId;

        public final long ledgerHandles;
        public final long ledgerContext;
        public final CoreHttpsURLConnectionFactory httpsUrlConnectionConstructor;
    }

    /**
     * All three setters forward to the EnvExtras obtained in doInitialize, which has run by the
     * time a constructed NativeEnv exists, and let its DbxException through.
     */
    public void setBatteryChargingState(DbxChargingState state) throws DbxException {
        mExtras.setBatteryChargingState(state);
    }

    public void setBatteryLevel(DbxBatteryLevel level) throws DbxException {
        mExtras.setBatteryLevel(level);
    }

    public void setNetworkStatus(DbxNetworkStatus status) throws DbxException {
        mExtras.setNetworkStatus(status);
    }

    private void refreshBatteryAndChargingStateCallback() {
        // Does nothing without RefreshEnvCallbacks; with them, it calls the matching refresh
        // method, as refreshNetworkStateCallback does below.
        if (mRefreshEnvCallbacks != null) {
            mRefreshEnvCallbacks.refreshBatteryAndChargingState();
        }
    }

    private void refreshNetworkStateCallback() {
        if (mRefreshEnvCallbacks != null) {
            mRefreshEnvCallbacks.refreshNetworkState();
        }
    }

    // Member Fields
    private final CoreLogger mLog;
    private final Config mConfig;
    private final long mEnvHandle;
    /**
     * Not final because doInitialize assigns it, not the constructor itself.
     */
    private EnvExtras mExtras;
    private final Ledger mLedger;
    private final RefreshEnvCallbacks mRefreshEnvCallbacks;
    /**
     * True only once doInitialize has returned; finalize reads it to choose between freeing the
     * handle and logging.
     */
    private boolean mIsInitialized;
}
