package com.dropbox.sync.android;

import java.io.File;

/**
 * A client of an account, such as its file system or datastore manager. An account holds at most
 * one client per {@link Factory}, and shuts them down when it is unlinked.
 */
abstract class CoreClient {
    final DbxAccount mAcct;
    private final File mCacheDir;

    CoreClient(DbxAccount acct, File cacheDir) {
        if (null == acct) throw new NullPointerException("Account must be non-null.");
        if (null == cacheDir) throw new NullPointerException("Cache dir must be non-null.");
        mAcct = acct;
        mCacheDir = cacheDir;
    }

    /**
     * Returns the account this client belongs to.
     */
    public DbxAccount getAccount() {
        return mAcct;
    }

    File getCacheDir() {
        return mCacheDir;
    }

    /**
     * Stops the client. {@code unlinked} tells it that its account was unlinked, so its user data
     * is of no further use.
     */
    abstract void shutDown(boolean unlinked);

    abstract Factory<? extends CoreClient> getFactory();

    /**
     * Makes one kind of client for an account.
     */
    abstract static class Factory<T extends CoreClient> {
        /**
         * Returns the suffix of this kind of client's cache folder, or null for none.
         */
        abstract String getCacheDirTag();

        abstract T create(DbxAccount acct, NativeApp app, File cacheDir) throws DbxException;

        /**
         * Makes the client for the local account, which has no app. Kinds of client that need a
         * linked account refuse.
         */
        T createLocal(DbxAccount acct, NativeEnv env, File cacheDir) throws DbxException {
            throw new DbxException.Unauthorized("This client needs a linked account.");
        }
    }
}
