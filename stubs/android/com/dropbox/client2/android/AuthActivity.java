/*
 * Stand-in for the sign-in service's activity. It does no network and shows nothing: it signs in
 * the user named by the settings below and registers a fresh token for them with the stand-in
 * server, a folder on this machine that the native core's stand-in reads:
 *   sync.server.dir  - the server folder (default: <java.io.tmpdir>/sync-server)
 *   auth.user.id     - the user id (default: 1001)
 *   auth.user.name   - the user's display name (default: Test User)
 * Server layout: users/<uid>/account.json holds the account record, users/<uid>/tokens one line
 * per accepted token ("oauth1 <key> <secret>" or "oauth2 <token>").
 */
package com.dropbox.client2.android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthActivity extends Activity {
    private static final String TAG = AuthActivity.class.getName();

    public static final String EXTRA_CONSUMER_KEY = "CONSUMER_KEY";
    public static final String EXTRA_WANT_OAUTH1 = "WANT_OAUTH1";
    public static final String EXTRA_UID = "UID";
    public static final String EXTRA_ACCESS_TOKEN = "ACCESS_TOKEN";
    public static final String EXTRA_ACCESS_SECRET = "ACCESS_SECRET";

    /** Supplies the randomness the sign-in's tokens are made from. */
    public interface SecurityProvider {
        SecureRandom getSecureRandom();
    }

    private static SecurityProvider sSecurityProvider = new SecurityProvider() {
        @Override
        public SecureRandom getSecureRandom() {
            return new SecureRandom();
        }
    };

    public static void setSecurityProvider(SecurityProvider provider) {
        sSecurityProvider = provider;
    }

    /**
     * Answers whether the app is set up for the sign-in: its manifest must declare this
     * activity. With {@code alertUser}, a missing declaration is also logged as an error.
     */
    public static boolean checkAppBeforeAuth(Context context, String appKey, boolean alertUser) {
        // Only the activity's declaration is checked here; the library checks the manifest's
        // db-<app key> URI scheme.
        Intent intent = new Intent().setComponent(new ComponentName(context, AuthActivity.class));
        boolean setUp = null != context.getPackageManager().resolveActivity(intent, 0);
        if (!setUp && alertUser) {
            Log.e(TAG, "App for key " + appKey + " doesn't declare " + TAG + " in its manifest.");
        }
        return setUp;
    }

    /**
     * The intent that signs in for the app with this key; the result carries EXTRA_UID and
     * EXTRA_ACCESS_TOKEN, plus EXTRA_ACCESS_SECRET when an OAuth 1 token was asked for.
     */
    public static Intent makeIntent(Context context, String appKey, boolean wantOAuth1) {
        return new Intent(context, AuthActivity.class)
                .putExtra(EXTRA_CONSUMER_KEY, appKey)
                .putExtra(EXTRA_WANT_OAUTH1, wantOAuth1);
    }

    static File serverDir() {
        return new File(System.getProperty("sync.server.dir",
                new File(System.getProperty("java.io.tmpdir"), "sync-server").getPath()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String uid = System.getProperty("auth.user.id", "1001");
        String name = System.getProperty("auth.user.name", "Test User");
        // The stub finishes inside onCreate, so the result is set before the caller looks for it.
        boolean oauth1 = getIntent().getBooleanExtra(EXTRA_WANT_OAUTH1, false);
        Intent result = new Intent().putExtra(EXTRA_UID, uid)
                .putExtra(EXTRA_ACCESS_TOKEN, newToken());
        if (oauth1) {
            result.putExtra(EXTRA_ACCESS_SECRET, newToken());
        }
        try {
            register(uid, name, oauth1
                    ? "oauth1 " + result.getStringExtra(EXTRA_ACCESS_TOKEN) + " "
                            + result.getStringExtra(EXTRA_ACCESS_SECRET)
                    : "oauth2 " + result.getStringExtra(EXTRA_ACCESS_TOKEN));
            setResult(RESULT_OK, result);
        } catch (IOException | JSONException e) {
            Log.e(TAG, "Sign-in failed.", e);
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private static String newToken() {
        byte[] bytes = new byte[16];
        sSecurityProvider.getSecureRandom().nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static void register(String uid, String name, String tokenLine)
            throws IOException, JSONException {
        File userDir = new File(serverDir(), "users/" + uid);
        if (!userDir.isDirectory() && !userDir.mkdirs()) {
            throw new IOException("Can't make " + userDir);
        }
        JSONObject account = new JSONObject().put("uid", uid).put("display_name", name);
        synchronized (AuthActivity.class) {
            try (OutputStream out = new FileOutputStream(new File(userDir, "account.json"))) {
                out.write(account.toString().getBytes(StandardCharsets.UTF_8));
            }
            try (OutputStream out = new FileOutputStream(new File(userDir, "tokens"), true)) {
                out.write((tokenLine + "\n").getBytes(StandardCharsets.UTF_8));
            }
        }
    }
}
