/*
 * Part of the stand-in for the native core (see README): NativeApp's natives. An app holds one
 * user's token; the stand-in server must have issued it. When the server no longer accepts the
 * token, the app fails with AUTH and calls the Java side's onUnlink, once.
 */
package com.dropbox.sync.android;

import org.json.JSONObject;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@DoNotInstrument
@Implements(NativeApp.class)
public class ShadowNativeApp {
    @RealObject
    private NativeApp mRealApp;

    static final class App {
        final ShadowNativeEnv.Env env;
        final String userId;
        final String tokenLine;
        final NativeApp javaApp;
        private boolean mLive = true;
        private boolean mUnlinkReported = false;

        App(ShadowNativeEnv.Env env, String userId, String tokenLine, NativeApp javaApp) {
            this.env = env;
            this.userId = userId;
            this.tokenLine = tokenLine;
            this.javaApp = javaApp;
        }

        /**
         * Checks that server work can be done for this app: it is live, online and its token is
         * still accepted.
         */
        void checkServer(String context) {
            synchronized (this) {
                if (!mLive) {
                    throw NativeHandles.fail(DbxError.SHUTDOWN, context, "App is deinitialized.");
                }
            }
            env.requireOnline(context);
            if (!StandInServer.accepts(userId, tokenLine)) {
                boolean report;
                synchronized (this) {
                    report = !mUnlinkReported;
                    mUnlinkReported = true;
                }
                if (report) {
                    // Called from a thread of its own, as the caller may hold locks the Java side
                    // needs while it unlinks.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            ReflectionHelpers.callInstanceMethod(javaApp, "onUnlink");
                        }
                    }, "onUnlink").start();
                }
                throw NativeHandles.fail(DbxError.AUTH, context, "Token is not accepted.");
            }
        }
    }

    static App app(long handle) {
        return NativeHandles.get(handle, App.class);
    }

    @Implementation
    protected long nativeInitOAuth1(long envHandle, String key, String secret, String userId) {
        return init(envHandle, userId, "oauth1 " + key + " " + secret);
    }

    @Implementation
    protected long nativeInitOAuth2(long envHandle, String token, String userId) {
        return init(envHandle, userId, "oauth2 " + token);
    }

    /** Offline, the token can't be checked, so it is taken as it is. */
    private long init(long envHandle, String userId, String tokenLine) {
        ShadowNativeEnv.Env env = NativeHandles.get(envHandle, ShadowNativeEnv.Env.class);
        if (env.isOnline() && !StandInServer.accepts(userId, tokenLine)) {
            throw NativeHandles.fail(DbxError.AUTH, "init", "Token was not issued for uid " + userId + ".");
        }
        return NativeHandles.put(new App(env, userId, tokenLine, mRealApp));
    }

    @Implementation
    protected void nativeDeinit(long handle, boolean clearUserStateData) {
        App app = app(handle);
        synchronized (app) {
            app.mLive = false;
        }
    }

    @Implementation
    protected void nativeFree(long handle) {
        NativeHandles.remove(handle);
    }

    /** Revokes the token. */
    @Implementation
    protected void nativeUnlinkAuth(long handle) {
        App app = app(handle);
        app.checkServer("unlinkAuth");
        StandInServer.revoke(app.userId, app.tokenLine);
    }

    @Implementation
    protected DbxAccountInfo nativeGetAccountInfo(long handle,
            @ClassName("com.dropbox.sync.android.NativeApp$AccountInfoBuilder") Object builder) {
        App app = app(handle);
        app.checkServer("getAccountInfo");
        JSONObject account = StandInServer.account(app.userId);
        return ReflectionHelpers.callInstanceMethod(builder, "create",
                ClassParameter.from(String.class, app.userId),
                ClassParameter.from(String.class, account.optString("display_name")),
                ClassParameter.from(String.class, account.optString("user_name", null)),
                ClassParameter.from(String.class, account.optString("org_name", null)),
                ClassParameter.from(String.class, account.toString()));
    }
}
