package com.dropbox.sync.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dropbox.client2.android.AuthActivity;

/**
 * Links a new account: started by {@link CoreAccountManager#startLink}, it runs the sign-in,
 * links the account it signed in to, and finishes with {@code RESULT_OK}, or with
 * {@code RESULT_CANCELED} when the sign-in was cancelled. The app must declare it in its manifest.
 */
public class DbxAuthActivity extends Activity {
    private static final String TAG = DbxAuthActivity.class.getName();

    private static final String EXTRA_APP_KEY = "APP_KEY";
    private static final String EXTRA_APP_SECRET = "APP_SECRET";
    private static final int SIGN_IN_REQUEST = 1;

    /**
     * With no app secret, the secret extra is null, and onCreate then asks for an OAuth 2 token.
     */
    static Intent makeIntent(Context context, CoreConfig config) {
        return new Intent(context, DbxAuthActivity.class)
                .putExtra(EXTRA_APP_KEY, config.publicConfig.appKey)
                .putExtra(EXTRA_APP_SECRET, config.publicConfig.appSecret);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation. A recreated activity already has the sign-in running, and
        // starting it again would open a second sign-in.
        if (null == savedInstanceState) {
            // An app with a secret can sign OAuth 1 requests, so it is given an OAuth 1 token.
            boolean wantOAuth1 = null != getIntent().getStringExtra(EXTRA_APP_SECRET);
            startActivityForResult(AuthActivity.makeIntent(this,
                    getIntent().getStringExtra(EXTRA_APP_KEY), wantOAuth1), SIGN_IN_REQUEST);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other requests are ignored. No result is set and the activity stays open.
        if (SIGN_IN_REQUEST != requestCode) {
            return;
        }
        int result = RESULT_CANCELED;
        // Any outcome other than RESULT_OK with data counts as a cancelled sign-in.
        if (RESULT_OK == resultCode && null != data) {
            String userId = data.getStringExtra(AuthActivity.EXTRA_UID);
            String key = data.getStringExtra(AuthActivity.EXTRA_ACCESS_TOKEN);
            String secret = data.getStringExtra(AuthActivity.EXTRA_ACCESS_SECRET);
            // A secret in the result means an OAuth 1 token. Otherwise the access token is an
            // OAuth 2 bearer token. Both constructors throw on a null or malformed value.
            DbxToken token = (null != secret) ? new DbxToken.OAuth1(key, secret)
                                              : new DbxToken.OAuth2(key);
            // This throws if a manager already exists for this context with another key or secret.
            DbxAccountManager acctMgr = DbxAccountManager.getInstance(this,
                    getIntent().getStringExtra(EXTRA_APP_KEY),
                    getIntent().getStringExtra(EXTRA_APP_SECRET));
            acctMgr.addLinkedAcct(userId, token, null);
            result = RESULT_OK;
        } else {
            CoreLogger.getGlobal().i(TAG, "Sign-in cancelled.");
        }
        // The result must be set before finish, or the caller gets RESULT_CANCELED.
        setResult(result);
        finish();
    }
}
