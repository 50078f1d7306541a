package com.dropbox.sync.android;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user account linked to this app, or the local account, which has no user and is never
 * unlinked. Each account has its own native environment; a linked account also has a native app
 * holding its token. Clients such as {@link DbxFileSystem} are made through {@link #getClient}.
 */
public class DbxAccount {
    private static final String TAG = DbxAccount.class.getName();

    /**
     * Version of the stored form written by {@link #toJSON}; older forms are obsolete.
     */
    private static final int JSON_VERSION = 1;

    /**
     * Thrown by {@link #fromJSON} for an account stored in a form this version no longer reads.
     */
    static class ObsoleteDataException extends Exception {
        private static final long serialVersionUID = 1L;

        ObsoleteDataException(String message) {
            super(message);
        }
    }

    private final CoreAccountManager mAcctMgr;
    private final CoreLogger mLog = CoreLogger.getGlobal();
    private final String mUserId;
    private final DbxToken mToken;
    private final NativeEnv mEnv;
    private final NativeApp mApp;
    private final Map<CoreClient.Factory<?>, CoreClient> mClients =
            new HashMap<CoreClient.Factory<?>, CoreClient>();

    private DbxAccountInfo mAccountInfo;
    private boolean mLinked;

    /**
     * An account of a user, linked or still to be reported as unlinked to the server.
     */
    DbxAccount(CoreAccountManager acctMgr, CoreConfig config, String userId, DbxToken token,
               DbxAccountInfo accountInfo, boolean linked) throws DbxException {
        if (null == userId) throw new NullPointerException("userId must be non-null.");
        if (null == token) throw new NullPointerException("token must be non-null.");
        mAcctMgr = acctMgr;
        mUserId = userId;
        mToken = token;
        mAccountInfo = accountInfo;
        mLinked = linked;
        mEnv = newEnv(acctMgr, config);
        mApp = new NativeApp(acctMgr.getNativeLib(), mEnv, userId, token,
                new NativeApp.UnlinkListener() {
                    @Override
                    public void onUnlink() {
                        unlink(false);
                    }
                },
                new NativeApp.NeedAccountInfoUpdateListener() {
                    @Override
                    public void onNeedAccountInfoUpdate() {
                        fetchAccountInfo();
                    }
                });
    }

    /**
     * The local account.
     */
    DbxAccount(CoreAccountManager acctMgr, CoreConfig config) throws DbxException {
        mAcctMgr = acctMgr;
        mUserId = null;
        mToken = null;
        mLinked = true;
        mEnv = newEnv(acctMgr, config);
        mApp = null;
    }

    private static NativeEnv newEnv(CoreAccountManager acctMgr, CoreConfig config)
            throws DbxException {
        NativeEnv env = new NativeEnv(acctMgr.getNativeLib(), acctMgr.getAppContext(), config,
                acctMgr.getLedger());
        CoreNetworkStatus.getInstance().addEnv(env);
        return env;
    }

    static boolean isTokenCompatible(CoreConfig config, DbxToken token) {
        return isTokenCompatible(config.publicConfig.appSecret, token);
    }

    /**
     * An OAuth 1 token can only be used by an app that has a secret to sign its requests with.
     */
    static boolean isTokenCompatible(String appSecret, DbxToken token) {
        return !(token instanceof DbxToken.OAuth1) || null != appSecret;
    }

    /**
     * Returns the user's id, or null for the local account.
     */
    public String getUserId() {
        return mUserId;
    }

    public synchronized boolean isLinked() {
        return mLinked;
    }

    /**
     * Returns the account's information, asking the server for it the first time. Returns null
     * for the local account, or while the server can't be asked.
     */
    public DbxAccountInfo getAccountInfo() {
        synchronized (this) {
            if (null != mAccountInfo || null == mApp || !mLinked) {
                return mAccountInfo;
            }
        }
        return fetchAccountInfo();
    }

    /**
     * Unlinks the account: its clients shut down, its cached data is deleted and the server is
     * told. Does nothing for an account that is not linked.
     */
    public void unlink() {
        if (null == mUserId) {
            throw new DbxRuntimeException.IllegalArgument("The local account can't be unlinked.");
        }
        unlink(true);
    }

    private void unlink(boolean tellServer) {
        List<CoreClient> clients;
        synchronized (this) {
            if (!mLinked) {
                return;
            }
            mLinked = false;
            clients = new ArrayList<CoreClient>(mClients.values());
        }
        mLog.i(TAG, "Unlinking account for uid='" + mUserId + "'.");
        for (CoreClient client : clients) {
            client.shutDown(true);
        }
        mAcctMgr.onUnlink(this, tellServer);
    }

    private DbxAccountInfo fetchAccountInfo() {
        DbxAccountInfo info;
        try {
            info = mApp.getAccountInfo();
        } catch (DbxException e) {
            mLog.w(TAG, "Failed to get account info for uid='" + mUserId + "'.", e);
            synchronized (this) {
                return mAccountInfo;
            }
        }
        synchronized (this) {
            mAccountInfo = info;
        }
        mAcctMgr.onNewAccountInfo(this);
        return info;
    }

    /**
     * Returns this account's client made by {@code factory}, making it on first use.
     *
     * @throws DbxException.Unauthorized if the account is unlinked, or the client needs a linked
     *         account and this is the local one.
     */
    @SuppressWarnings("unchecked")
    synchronized <T extends CoreClient> T getClient(CoreClient.Factory<T> factory)
            throws DbxException.Unauthorized {
        if (!mLinked) {
            throw new DbxException.Unauthorized("Account for uid='" + mUserId + "' is unlinked.");
        }
        T client = (T) mClients.get(factory);
        if (null != client) {
            return client;
        }
        try {
            if (null == mApp) {
                client = factory.createLocal(this, mEnv, getCacheDirForLocalClient(factory.getCacheDirTag()));
            } else {
                client = factory.create(this, mApp, getCacheDirForClient(factory.getCacheDirTag()));
            }
        } catch (DbxException.Unauthorized e) {
            throw e;
        } catch (DbxException e) {
            throw mLog.logAndThrow(TAG, new DbxRuntimeException.Internal("Failed to create client.", e));
        }
        mClients.put(factory, client);
        return client;
    }

    synchronized boolean hasClient(CoreClient.Factory<?> factory) {
        return mClients.containsKey(factory);
    }

    /**
     * Called by a client as it shuts down, so the next {@link #getClient} makes a new one.
     */
    synchronized void onClientStopped(CoreClient client) {
        if (mClients.get(client.getFactory()) == client) {
            mClients.remove(client.getFactory());
        }
    }

    /**
     * Releases the native app once the account is of no further use.
     */
    void deinitialize() {
        if (null != mApp) {
            mApp.deinitialize(!isLinked());
        }
    }

    File getCacheDirForClient(String clientTag) {
        return mAcctMgr.getCacheDirForClient(mUserId, clientTag);
    }

    File getCacheDirForLocalClient(String clientTag) {
        return mAcctMgr.getCacheDirForLocalClient(clientTag);
    }

    CoreAccountManager getCoreAccountManager() {
        return mAcctMgr;
    }

    CoreLogger getLogger() {
        return mLog;
    }

    DbxToken getToken() {
        return mToken;
    }

    NativeApp getNativeApp() {
        return mApp;
    }

    NativeEnv getNativeEnv() {
        return mEnv;
    }

    /**
     * The stored form of a user's account: id, token, whether it is linked, and the account info
     * when known.
     */
    synchronized JSONObject toJSON() {
        try {
            JSONObject json = new JSONObject();
            json.put("version", JSON_VERSION);
            json.put("userId", mUserId);
            json.put("linked", mLinked);
            JSONObject token = new JSONObject();
            if (mToken instanceof DbxToken.OAuth1) {
                token.put("key", ((DbxToken.OAuth1) mToken).key);
                token.put("secret", ((DbxToken.OAuth1) mToken).secret);
            } else {
                token.put("token", ((DbxToken.OAuth2) mToken).token);
            }
            json.put("token", token);
            if (null != mAccountInfo) {
                JSONObject info = new JSONObject();
                info.put("displayName", mAccountInfo.displayName);
                info.put("userName", mAccountInfo.userName);
                info.put("orgName", mAccountInfo.orgName);
                info.put("rawJson", mAccountInfo.rawJson);
                json.put("accountInfo", info);
            }
            return json;
        } catch (JSONException e) {
            throw new DbxRuntimeException.Internal("Failed to store account.", e);
        }
    }

    static DbxAccount fromJSON(CoreAccountManager acctMgr, CoreConfig config, JSONObject json)
            throws JSONException, ObsoleteDataException, DbxException {
        int version = json.optInt("version", 0);
        if (JSON_VERSION != version) {
            throw new ObsoleteDataException("Stored account has version " + version + ".");
        }
        String userId = json.getString("userId");
        JSONObject jsonToken = json.getJSONObject("token");
        DbxToken token;
        try {
            token = jsonToken.has("token")
                    ? new DbxToken.OAuth2(jsonToken.getString("token"))
                    : new DbxToken.OAuth1(jsonToken.getString("key"), jsonToken.getString("secret"));
        } catch (DbxRuntimeException.IllegalArgument e) {
            throw new JSONException("Malformed token: " + e.getMessage());
        }
        if (!isTokenCompatible(config, token)) {
            throw new ObsoleteDataException("Stored token doesn't suit the app's config.");
        }
        DbxAccountInfo info = null;
        JSONObject jsonInfo = json.optJSONObject("accountInfo");
        if (null != jsonInfo) {
            info = new DbxAccountInfo(userId, jsonInfo.getString("displayName"),
                    jsonInfo.optString("userName", null), jsonInfo.optString("orgName", null),
                    jsonInfo.optString("rawJson", null));
        }
        return new DbxAccount(acctMgr, config, userId, token, info, json.getBoolean("linked"));
    }

    @Override
    public String toString() {
        return "<DbxAccount uid='" + mUserId + "'" + (isLinked() ? "" : ", unlinked") + ">";
    }
}
