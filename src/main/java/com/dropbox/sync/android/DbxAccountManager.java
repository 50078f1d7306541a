package com.dropbox.sync.android;

import android.content.Context;

/**
 * The app's entry point: links accounts and keeps them. There is one manager per app, made by
 * {@link #getInstance(Context, String, String)}.
 */
public final class DbxAccountManager extends CoreAccountManager {
    /**
     * Kept apart from the manager's own preferences, because storing the accounts clears every
     * key in their file.
     */
    private static final String ACCOUNTS_PREFS_NAME = "DbxAccountManager-accounts";

    /**
     * Read and written only inside the static synchronized methods, so the class monitor guards
     * it.
     */
    private static DbxAccountManager sInstance = null;

    DbxAccountManager(Context appContext, CoreConfig config) {
        // The accounts live in their own private preferences file, named by ACCOUNTS_PREFS_NAME.
        super(appContext, config, new SharedPreferencesAccountStorage(
                appContext.getSharedPreferences(ACCOUNTS_PREFS_NAME, Context.MODE_PRIVATE), CoreLogger.getGlobal()));
    }

    /**
     * Returns the app's manager, making it on the first call.
     *
     * @throws NullPointerException if {@code appKey} is null.
     * @throws DbxRuntimeException.IllegalArgument if the key or secret is malformed, or the
     *         manager already exists with another key or secret.
     */
    public static synchronized DbxAccountManager getInstance(Context context, String appKey,
                                                             String appSecret) {
        Context appContext = context.getApplicationContext();
        // Built on every call, even when the existing manager is returned, so the comparison below
        // is by value.
        DbxConfig config = new DbxConfig(appKey, appSecret);
        // The existing manager is reused only for the same application context object. Another
        // context replaces it with a new manager, and no key check is done.
        if (null != sInstance && sInstance.getAppContext() == appContext) {
            if (!sInstance.getConfig().equals(config)) {
                throw new DbxRuntimeException.IllegalArgument(
                        "DbxAccountManager already exists with another app key or secret.");
            }
            return sInstance;
        }
        // Replaces sInstance, so a manager made for an earlier context is no longer returned.
        sInstance = new DbxAccountManager(appContext, new CoreConfig(appContext, config));
        return sInstance;
    }

    /**
     * Returns the app's manager, or null if none has been made.
     */
    public static synchronized DbxAccountManager getInstance() {
        // Never makes a manager. This stays null until the three-argument form has run.
        return sInstance;
    }

    public static synchronized boolean hasInstance() {
        return null != sInstance;
    }

    CoreAccountManager getAccountManager() {
        return this;
    }

    /**
     * Returns the most recently linked account, or null when none is linked.
     */
    public DbxAccount getLinkedAccount() {
        return getLastLinkedAccount();
    }

    public boolean hasLinkedAccount() {
        return hasLinkedAccounts();
    }
}
