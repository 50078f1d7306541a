package com.dropbox.sync.android;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import com.dropbox.client2.android.AuthActivity;
import com.dropbox.ledger.android.Ledger;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Owns the linked accounts, their cache directories and their persisted record, and tells
 * listeners when the linked set changes. Account state is guarded by this object's monitor, and
 * listeners are only notified outside it.
 */
class CoreAccountManager{

    private static final String TAG = CoreAccountManager.class.getName();


    private static final String CACHE_SUBDIR_NAME    = "DropboxSyncCache";
    private static final String LOG_SUBDIR_NAME      = "logs";
    private static final String TEMP_SUBDIR_NAME     = "Temp";
    private static final String LEDGER_SUBDIR_NAME   = "Ledger_Logfiles";
    private static final String LOCAL_DATASTORE_NAME = "local-datastores";
    /**
     * Fixed subdirectories of the app cache dir that loadAccounts never treats as per-account
     * directories.
     */
    private static final List<String> RESERVED_CACHE_DIR_NAMES = Arrays.asList(
        LOG_SUBDIR_NAME,
        TEMP_SUBDIR_NAME,
        LEDGER_SUBDIR_NAME,
        LOCAL_DATASTORE_NAME);

    // preferences
    private static final String PREFS_NAME =
            "CoreAccountManager-preferences";

    private static final char CACHE_DIR_PREFIX_SEPARATOR = '-';

    /**
     * Set here so prepCacheDir can log before CoreLogger.globalInitialize runs. It is fetched
     * again after that call.
     */
    private CoreLogger mLog = CoreLogger.getGlobal();

    private final Context mAppContext;
    private final CoreConfig mConfig;
    private final String mAppKey;
    private final File mCacheDir;
    private final NativeLib mNativeLib;
    private final AccountStorageProvider mAcctStorage;

    // Note: all account management functions and methods
    // operate on the following private state
    // under synchronization with
    //     this CoreAccountManager object.
    private final LinkedHashMap<String, DbxAccount> mLinkedAccounts;
    private final Set<DbxAccount> mLocallyUnlinkedAccounts;

    private DbxAccount mLocalAccount;

    private final CopyOnWriteArraySet<AccountListener> mAcctListeners;

    private final Ledger mLedger;

    CoreAccountManager(Context applicationContext, CoreConfig config, AccountStorageProvider acctStorage) {

        mAppContext = applicationContext;
        mConfig = config;
        mAppKey = config.publicConfig.appKey;

        final File globalCacheRoot = applicationContext.getDir(CACHE_SUBDIR_NAME, Context.MODE_PRIVATE);
        // Must come before initNativeLib and initLedger, which place their directories inside
        // mCacheDir.
        mCacheDir = prepCacheDir(globalCacheRoot, config.publicConfig.appKey);
        mNativeLib = initNativeLib(new File(mCacheDir, TEMP_SUBDIR_NAME), new File(mCacheDir, LOG_SUBDIR_NAME));

        mLinkedAccounts = new LinkedHashMap<String, DbxAccount>();
        mLocallyUnlinkedAccounts = new HashSet<DbxAccount>();
        mAcctListeners = new CopyOnWriteArraySet<AccountListener>();
        mAcctStorage = acctStorage;


        // initLedger reads mCacheDir, mAppContext and mConfig, so those must already be set.
        if (config.publicConfig.enableLedger) {
            mLedger = initLedger();
        } else {
            mLedger = null;
        }

        CoreLogger.globalInitialize(applicationContext,
                                    config,
                                    mLedger);
        // Fetched again so later messages go to the logger set up with this config and ledger.
        mLog = CoreLogger.getGlobal();

        CoreBackgroundProcessor.getInstance().
                setContext(applicationContext);

        AuthActivity.setSecurityProvider(new AuthActivity.SecurityProvider() {
            public SecureRandom getSecureRandom() {
                return CoreSecurity.getSecureRandom();
            }
        });

        // Loading skips malformed, obsolete and duplicate entries. The save that follows rewrites
        // storage with only the accounts that survived.
        loadAccounts();

        // Write the loaded accounts back to storage.
        saveAccounts();

        // Must follow loadAccounts, which fills mLocallyUnlinkedAccounts.
        scheduleLocallyUnlinkedAccounts();
    }

    private Ledger initLedger() {
        // The constructor is the only caller and calls this once.
        if (mLedger != null) {
            throw new DbxRuntimeException.BadState("Ledger already initialized!");
        }
        final Ledger.Builder ledgerBuilder = Ledger.newBuilder();

        // Flush once a day (in seconds).
        ledgerBuilder.setFlushInterval(24*3600);

        // 1 MiB per log file.
        ledgerBuilder.setLogfileSize(1024*1024);

        final String log_dir = mCacheDir.getAbsolutePath() + File.separator + LEDGER_SUBDIR_NAME;
        ledgerBuilder.setLogfileDirectory(log_dir);

        final SharedPreferences sharedPrefs = mAppContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();

        // The session id goes up by one each time a manager is built, so the first run gives 1.
        // The UUID is created once and then reused.
        int session_id = sharedPrefs.getInt("log_session_id", 0) + 1;
        String uuid = sharedPrefs.getString("log_UUID", null);
        if(uuid == null) {
            uuid = UUID.randomUUID().toString();
            editor.putString("log_UUID", uuid);
        }

        editor.putInt("log_session_id", session_id);

        // Committed synchronously, so the ids placed in the upload URL match what is stored.
        editor.commit();


        final NativeEnv.Config envConfig = new NativeEnv.Config(mAppContext,
                                                                mConfig,
                                                                null);
        final String base_url = "https://api.dropbox.com/r7/put_mobile_analytics_log";
        final Uri.Builder url_builder = Uri.parse(base_url).buildUpon();

        final String[][] params = new String[][] {
            new String[] { "app_platform", mConfig.publicConfig.appPlatform },
            new String[] { "sys_model", envConfig.logSystemModel },
            new String[] { "sys_version", envConfig.logSystemVersion },
            new String[] { "app_version", envConfig.logAppVersion },
            new String[] { "manufacturer", envConfig.logSystemManufacturer },
            new String[] { "device_id", envConfig.logDeviceId },
            new String[] { "log_session_id", Integer.toString(session_id) },
            new String[] { "log_UUID", uuid },
        };

        // appendQueryParameter encodes each value, so device strings containing spaces or '&' do
        // not break the query.
        for (String[] param : params) {
            url_builder.appendQueryParameter(param[0], param[1]);
        }

        final String encoded_url = url_builder.build().toString();
        try {
            mLog.d("LEDGER_INIT", "Ledger configured to upload to: " + encoded_url);
            ledgerBuilder.setUrl(new URL(encoded_url));
        } catch (MalformedURLException e) {
            throw new DbxRuntimeException.BadState("The URL for ledger is malformed");
        }

        return ledgerBuilder.build();
    }

    Ledger getLedger() {
        return mLedger;
    }


    private NativeLib initNativeLib(File tempDir, File logDir) {
        // clear out the nativelib's temp dir (in case of unclean shutdown)
        CoreFileUtil.recursiveDelete(tempDir);
        // Recreates the temp dir after the wipe, since the native library is pointed at it next.
        CoreFileUtil.prepCacheDirectory(tempDir);

        // set up the native library
        NativeLib nl = NativeLib.getInstance();
        try {
            nl.setTempDir(tempDir);
            nl.setLogDir(logDir.toString());
        } catch (DbxException ex) {
            throw mLog.logAndThrow(TAG, new DbxRuntimeException.System("Failed to set temp dir.", ex));
        }

        return nl;
    }

    public DbxConfig getConfig() {
        return mConfig.publicConfig;
    }

    CoreConfig getCoreConfig() {
        return mConfig;
    }

    /**
     * The name is "<userId>" or "<userId>-<clientTag>", for example "123-abc".
     * deleteCacheDirsForAccount and loadAccounts rely on this shape.
     */
    File getCacheDirForClient(String userId, String clientTag) {
        final String dirName;
        if (clientTag == null) {
            dirName = userId;
        }
        else {
            dirName = userId + CACHE_DIR_PREFIX_SEPARATOR + clientTag;
        }
        return new File(mCacheDir, dirName);
    }

    /**
     * Same shape, with "local" in place of the user id.
     */
    File getCacheDirForLocalClient(String clientTag) {
        String dirName = "local";
        if (clientTag != null) {
            dirName = dirName + CACHE_DIR_PREFIX_SEPARATOR + clientTag;
        }
        return new File(mCacheDir, dirName);
    }

    /**
     * An account with no user id is the local account. This matches the names built by
     * getCacheDirForLocalClient.
     */
    private String getCacheDirPrefixForAccount(DbxAccount acct) {
        String userId = acct.getUserId();
        if (null == userId) {
            return "local";
        }
        else {
            return userId;
        }
    }

    Context getAppContext() {
        return mAppContext;
    }

    NativeLib getNativeLib() {
        return mNativeLib;
    }

    /**
     * Starts an authentication request for linking a new user account, using the
     * given {@link Activity} to launch the authentication activity.
     * <p>
     * The function returns immediately.  When authentication is done, the
     * {@code activity} parameter's {@link Activity#onActivityResult onActivityResult}
     * callback is notified; its {@code resultCode} parameter tells whether
     * authentication was completed.
     * </p>
     * @param activity
     * Activity from which to make the link call.
     * @param requestCode
     * a client-specified request code returned via the {@link Activity#onActivityResult onActivityResult}
     * callback to identify the result of this call.
     */
    public void startLink(Activity activity, int requestCode)
    {
        mLog.i(TAG, "Requesting link for a Dropbox new account.");

        // If the check fails, no activity is started and onActivityResult is never called for this
        // requestCode.
        if (!AuthActivity.checkAppBeforeAuth(activity, mConfig.publicConfig.appKey, false)) {
            return;
        }

        final Intent intent = DbxAuthActivity.makeIntent(activity, mConfig);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Starts an authentication request for linking a new user account, using the
     * given fragment to launch the authentication activity.
     * <p>
     * The function returns immediately.  When authentication is done, the
     * {@code fragment} parameter's {@code onActivityResult} callback is notified;
     * its {@code resultCode} parameter tells whether authentication was completed.
     * </p>
     * @param fragment
     * Fragment from which to make the link call.
     * @param requestCode
     * a client-specified request code returned via the {@code onActivityResult}
     * callback to identify the result of this call.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void startLink(Fragment fragment, int requestCode)
    {
        mLog.i(TAG, "Requesting link for a Dropbox new account.");

        // Same early return as the Activity variant.
        if (!AuthActivity.checkAppBeforeAuth(fragment.getActivity(), mConfig.publicConfig.appKey, false)) {
            return;
        }

        final Intent intent = DbxAuthActivity.makeIntent(fragment.getActivity(), mConfig);
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * Starts an authentication request for linking a new user account, using the
     * given support-library fragment to launch the authentication activity.
     * <p>
     * The function returns immediately.  When authentication is done, the
     * {@code fragment} parameter's {@code onActivityResult} callback is notified;
     * its {@code resultCode} parameter tells whether authentication was completed.
     * </p>
     * @param fragment
     * Fragment from which to make the link call.
     * @param requestCode
     * a client-specified request code returned via the {@code onActivityResult}
     * callback to identify the result of this call.
     */
    public void startLink(android.support.v4.app.Fragment fragment, int requestCode)
    {
        mLog.i(TAG, "Requesting link for a Dropbox new account.");

        if (!AuthActivity.checkAppBeforeAuth(fragment.getActivity(), mConfig.publicConfig.appKey, false)) {
            return;
        }

        final Intent intent = DbxAuthActivity.makeIntent(fragment.getActivity(), mConfig);
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * Unlinks all accounts.
     */
    public void unlinkAll() {
        Set<DbxAccount> accts;
        // The set is copied under the lock. unlink then runs on the copy, outside the lock, and
        // onUnlink removes each account and tells the listeners.
        synchronized (this) {
            accts = new HashSet<DbxAccount>(mLinkedAccounts.values());

            saveAccounts();
        }

        for (DbxAccount acct : accts) {
            acct.unlink();
        }
    }


    /**
     * Adds a newly linked account given its user ID, token and account info.
     * @return the account, either the new account or null if the account was rejected
     */
    DbxAccount addLinkedAcct(String userId,
                             DbxToken userToken,
                             DbxAccountInfo accountInfo)
    {
        // Checked only when Java assertions are enabled.
        assert DbxAccount.isTokenCompatible(mConfig, userToken);

        DbxAccount new_account;
        try {
            new_account = new DbxAccount(this, mConfig, userId, userToken, accountInfo, true);
        }
        catch (DbxException ex) {
            throw mLog.logAndThrow(TAG, new DbxRuntimeException.Internal("Failed to set up newly linked user account.", ex));
        }

        Iterator<AccountListener> listeners = null;
        boolean unlinkNewAccount = false;
        synchronized (this) {
            // Three cases. A new user id is added and listeners are notified. The same token is
            // ignored and null is returned. A different token keeps the existing account and
            // unlinks the new one, also returning null.
            DbxAccount existingAccount = mLinkedAccounts.get(userId);
            if (null == existingAccount) {
                // If the user doesn't already exist, add it and notify
                // listeners of the change.
                mLinkedAccounts.put(userId, new_account);
                saveAccounts();
                // Taken inside the lock, so the listeners notified are the ones registered at the
                // time of the change.
                listeners = snapshotListeners();
            }
            else if (new_account.getToken().equals(existingAccount.getToken())) {
                // If the user already exists with exactly the same
                // credentials, ignore.

                mLog.i(TAG, "Duplicate link for user ID " + userId + " with same token, ignoring.");

                new_account = null;
            }
            else {
                mLog.w(TAG, "Duplicate link for user ID "
                        + userId + ", unlinking new account.");

                // The user is already linked with another token, so the new
                // account is unlinked without notifying any listeners.
                unlinkNewAccount = true;
            }
        }

        if (unlinkNewAccount) {
            // Runs outside the lock.
            new_account.unlink();
            new_account = null;
        }

        // Notify listeners we added the account outside of our synchronized block
        if (null != listeners) {
            notifyListeners(listeners, new_account);
        }

        return new_account;
    }

    public synchronized List<DbxAccount> getLinkedAccounts() {
        return new ArrayList<DbxAccount>(mLinkedAccounts.values());
    }

    /**
     * LinkedHashMap keeps insertion order, and existing ids are never put again. So the last entry
     * is the most recently added account, or null when there is none.
     */
    public synchronized DbxAccount getLastLinkedAccount() {
        DbxAccount acct = null;
        for (DbxAccount v: mLinkedAccounts.values()) {
            acct = v;
        }
        return acct;
    }

    public synchronized DbxAccount getLocalAccount() {
        return mLocalAccount;
    }


    public synchronized boolean hasLinkedAccounts() {
        return !mLinkedAccounts.isEmpty();
    }

    /**
     * Called when account is unlinked
     */
    void onUnlink(DbxAccount acct, boolean unlink_with_server) {
        // Callers must have marked the account unlinked before calling this.
        CoreAssert.isTrue(!acct.isLinked());

        deleteCacheDirsForAccount(acct);

        Iterator<AccountListener> listeners = null;
        synchronized (this) {
            DbxAccount curAcct = mLinkedAccounts.get(acct.getUserId());
            // Identity check: the entry is removed only if it is this exact instance. An older
            // instance with the same user id therefore does not drop the current one.
            if (curAcct == acct){
                mLinkedAccounts.remove(acct.getUserId());

                listeners = snapshotListeners();

            }

            if (unlink_with_server) {
                // The account is kept and persisted until the server is told. Its deinitialize
                // waits for onServerNotifiedOfUnlink.
                mLocallyUnlinkedAccounts.add(acct);
            }

            saveAccounts();
        }

        if (null != listeners) {
            notifyListeners(listeners, acct);
        }

        if (unlink_with_server) {
            CoreBackgroundProcessor.getInstance().
                    notifyServerOfLocalUnlink(acct);
        }
        else {
            acct.deinitialize();
        }
    }

    /**
     * Called when account relays message to server that it has been unlinked
     */
    void onServerNotifiedOfUnlink(DbxAccount acct) {
        synchronized (this) {
            // Removing and saving here stops it from being rescheduled at the next start.
            mLocallyUnlinkedAccounts.remove(acct);

            saveAccounts();
        }

        acct.deinitialize();
    }

    /**
     * Called when account updates anything about its info
     */
    void onNewAccountInfo(DbxAccount acct) {
        // Rewrites the whole stored list, so the updated info is persisted.
        saveAccounts();
    }

    static interface AccountStorageProvider {
        List<DbxAccount> getAccounts(String appKey, CoreAccountManager acctMgr, CoreConfig config);
        void setAccounts(String appKey, List<DbxAccount> accounts);
    }

    static class SharedPreferencesAccountStorage implements AccountStorageProvider {
        private static final String PREFKEY_APPKEY = "app_key";
        private static final String PREFKEY_ACCOUNTS = "accounts";

        private final SharedPreferences mPrefs;
        private final CoreLogger mLog;

        public SharedPreferencesAccountStorage(SharedPreferences prefs, CoreLogger log) {
            mPrefs = prefs;
            mLog = log;
        }

        @Override
        public List<DbxAccount> getAccounts(String appKey, CoreAccountManager acctMgr, CoreConfig config) {
            final List<DbxAccount> accounts = new ArrayList<DbxAccount>();
            final String persistentAppKey = mPrefs.getString(PREFKEY_APPKEY, null);
            if (null != persistentAppKey && persistentAppKey.equals(appKey)) {
                   final String strAccounts = mPrefs.getString(PREFKEY_ACCOUNTS, null);
                if (null != strAccounts) {
                    try {
                        final JSONArray jsonAccounts = new JSONArray(strAccounts);
                        for (int i = 0; i < jsonAccounts.length(); i++) {
                            try {
                                DbxAccount acct = DbxAccount.fromJSON(acctMgr, config, jsonAccounts.getJSONObject(i));
                                accounts.add(acct);
                            } catch (JSONException e) {
                                mLog.e(TAG, "Ignoring malformed account in persistent linked accounts set: ", e);
                            } catch (DbxAccount.ObsoleteDataException ex) {
                                // Skip the account.
                                mLog.w(TAG, "Ignoring account with obsolete data: " + ex);
                            } catch (DbxException e) {
                                mLog.e(TAG, "Ignoring persistent account with load error: ", e);
                            }
                        }
                    } catch (JSONException e) {
                        // Our data is somehow corrupted.
                        mLog.e(TAG, "Error parsing persistent credentials: ", e);
                    }
                }
            }

            return accounts;
        }

        @Override
        public void setAccounts(String appKey, List<DbxAccount> accounts) {
            SharedPreferences.Editor ed = mPrefs.edit();
            // Clears every key in these preferences, not only the two written here.
            ed.clear();
            // Storing the key lets getAccounts reject this list after the app key changes.
            ed.putString(PREFKEY_APPKEY, appKey);
            final JSONArray jsonAccounts = new JSONArray();
            for (DbxAccount acct : accounts) {
                jsonAccounts.put(acct.toJSON());
            }
            ed.putString(PREFKEY_ACCOUNTS, jsonAccounts.toString());
            ed.commit();
        }
    }

    public interface AccountListener {
        /**
         * This is called when an account is linked or unlinked.
         */
        void onLinkedAccountChange(DbxAccount acct);
    }

    public void addListener(AccountListener l) {
        // Null is ignored, and the set also ignores a listener that is added twice.
        if (null != l) {
            mAcctListeners.add(l);
        }
    }

    public void removeListener(AccountListener l) {
        if (null != l) {
            mAcctListeners.remove(l);
        }
    }

    /**
     * Prepares the cache directory for the given app subdirectory, deleting
     * everything else in the cache root.
     * @param appSubdir
     */
    private File prepCacheDir(File cacheRoot, String appSubdir) {
        // Removes everything in cacheRoot except a directory named appSubdir, so changing the app
        // key wipes the old key's cache.
        CoreFileUtil.prepCacheDirectory(cacheRoot);

        // Clear everything from the cache dir that isn't an
        // accounts-subdirectory for the current app
        final File[] files = cacheRoot.listFiles();
        if (null != files) {
            for (File f : files) {
                if (f.getName().equals(appSubdir) && f.isDirectory()) {
                    // Leave directories that might be for the current app
                }
                else {
                    // Delete everything else
                    CoreFileUtil.recursiveDelete(f);
                }
            }
        }
        else {
            // A listing failure is only logged, and setup continues with whatever is there.
            mLog.w(TAG, "Failed to list cache dir: " + cacheRoot);
        }

        // Prepare main directory and all subdirectories that might be needed
        File appCacheDir = new File(cacheRoot, appSubdir);
        CoreFileUtil.prepCacheDirectory(appCacheDir);
        // Created here because initNativeLib passes this directory to the native library without
        // creating it.
        CoreFileUtil.prepCacheDirectory(new File(appCacheDir, LOG_SUBDIR_NAME));
        mLog.i(TAG, "Prepared cache dir '" + appCacheDir + "'.");
        return appCacheDir;
    }

    private String[] listCacheSubdirs() {
        // A missing cache dir yields no names, but an existing one that cannot be listed throws.
        if (!mCacheDir.isDirectory()) {
            // Return no subdirs.
            return new String[0];
        }
        else {
            String[] children = mCacheDir.list();
            if (null == children) {
                throw new DbxRuntimeException.System("Unable to list cache directory: " + mCacheDir);
            }
            return children;
        }
    }

    /**
     * Deletes all cache subdirectories for an account.
     */
    private void deleteCacheDirsForAccount(DbxAccount acct) {
        // Datastore dirs look like <user-id>-<client tag>
        final String prefix = getCacheDirPrefixForAccount(acct);
        final String[] children = listCacheSubdirs();
        for (String name : children) {
            // Matches "123" and "123-x" but not "1234", so user ids that share a prefix keep their
            // directories.
            if (name.equals(prefix) || name.startsWith(prefix + CACHE_DIR_PREFIX_SEPARATOR)) {
                CoreFileUtil.recursiveDelete(new File(mCacheDir, name));
            }
        }
    }

    private void loadAccounts() {
        // Sorted, so the subSet range below can remove all "<userId>-..." names in one step.
        final TreeSet<String> unclaimedNames = new TreeSet<String>();
        Collections.addAll(unclaimedNames, listCacheSubdirs());
        unclaimedNames.removeAll(RESERVED_CACHE_DIR_NAMES);

        synchronized (this) {
            mLinkedAccounts.clear();
            mLocallyUnlinkedAccounts.clear();
            final List<DbxAccount> prefAccounts = mAcctStorage.getAccounts(mAppKey, this, mConfig);
            final Iterator<DbxAccount> accountsIt = prefAccounts.iterator();
            while (accountsIt.hasNext()) {
                DbxAccount acct = accountsIt.next();
                if (acct.isLinked()) {
                    if (mLinkedAccounts.containsKey(acct.getUserId())) {
                        mLog.e(TAG, "Ignoring duplicate account in persistent linked accounts set for uid=" + acct.getUserId() + ".");
                        // Only the first entry for a user id is kept. Later entries are
                        // deinitialized.
                        acct.deinitialize();
                    }
                    else {
                        final String userId = acct.getUserId();
                        mLinkedAccounts.put(userId, acct);

                        // Remove directories that are claimed by the account
                        unclaimedNames.remove(userId);
                        final String rangeStart = userId + CACHE_DIR_PREFIX_SEPARATOR;
                        // '-' + 1 is '.', so for "123" the range is ["123-", "123."). It covers
                        // every "123-<tag>" name and nothing else.
                        final String rangeEnd = userId + ((char) (CACHE_DIR_PREFIX_SEPARATOR + 1));
                        unclaimedNames.subSet(rangeStart, rangeEnd).clear();
                    }
                }
                else {
                    // Accounts that are no longer linked still have to be
                    // reported to the server as locally unlinked.
                    mLocallyUnlinkedAccounts.add(acct);
                }

            }
        }

        try {
            mLocalAccount = new DbxAccount(this, mConfig);
        }
        catch (DbxException ex) {
            throw mLog.logAndThrow(TAG, new DbxRuntimeException.Internal("Failed to set up local account.", ex));
        }

        // The local account's "local" directories are not claimed above, so they are removed here
        // as well.
        for (String name : unclaimedNames) {
            // Remove unclaimed cache directories

            mLog.i(TAG, "Removing unclaimed file/directory in cache: " + CoreStringUtil.jq(name));
            CoreFileUtil.recursiveDelete(new File(mCacheDir, name));
        }
    }

    private void saveAccounts() {
        final ArrayList<DbxAccount> accounts = new ArrayList<DbxAccount>();

        // The lists are copied under the lock, and the write happens outside it. Locally unlinked
        // accounts are stored too, and loadAccounts puts any loaded account that is not linked
        // back into that set.
        synchronized (this) {
            accounts.addAll(mLinkedAccounts.values());
            accounts.addAll(mLocallyUnlinkedAccounts);
        }

        mAcctStorage.setAccounts(mAppKey, accounts);
    }

    private void scheduleLocallyUnlinkedAccounts() {
        // Schedule tasks for all accounts that have been unlinked locally
        Set<DbxAccount> accts;
        synchronized (this) {
            accts = new HashSet<DbxAccount>(mLocallyUnlinkedAccounts);
        }

        for (DbxAccount acct : accts) {
            CoreBackgroundProcessor.getInstance().
                    notifyServerOfLocalUnlink(acct);
        }
    }

    /**
     * A CopyOnWriteArraySet iterator sees the set as it was at this call. Later add or remove
     * calls do not affect it.
     */
    private Iterator<AccountListener> snapshotListeners() {
        return mAcctListeners.iterator();
    }

    private static void notifyListeners(final Iterator<AccountListener> listeners,
                                        final DbxAccount acct)
    {
        // Listeners run inside the posted callback, not directly in this call.
        CoreAndroidUtil.postUserCallback(new Runnable() {
            @Override
            public void run() {
                while (listeners.hasNext()) {
                    listeners.next().onLinkedAccountChange(acct);
                }
            }
        });
    }

}
