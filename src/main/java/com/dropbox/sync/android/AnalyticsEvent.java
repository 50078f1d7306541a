/*
 * Collects key/value pairs for one analytics event in a JSON object and writes them as one JSON
 * string to the Ledger found at construction. Subclasses fill values with add and the timer pair,
 * then call log once, which appends timestamps, the user id, battery and network state. Without a
 * ledger, add and log do nothing, so the event is dropped.
 */
package com.dropbox.sync.android;

import android.os.SystemClock;

import com.dropbox.ledger.android.Ledger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AnalyticsEvent {
    protected final DbxAccount mAcct;
    private final JSONObject mValues;
    private final Ledger mLedger;
    private boolean mLogged;
    private Map<String, Long> mStartTimes;

    /**
     * A null account falls back to the account manager's linked account for the user id; the
     * ledger comes from the core account manager in both branches, or stays null when there is no
     * manager.
     */
    protected AnalyticsEvent(DbxAccount acct) {
        if (acct != null) {
            mAcct = acct;
        } else if (DbxAccountManager.hasInstance()) {
            mAcct = DbxAccountManager.getInstance().getLinkedAccount();
        } else {
            mAcct = null;
        }
        if (acct != null) {
            mLedger = acct.getCoreAccountManager().getLedger();
        } else {
            DbxAccountManager acctMgr = DbxAccountManager.getInstance();
            if (acctMgr == null) {
                mLedger = null;
            } else {
                CoreAccountManager coreAcctMgr = acctMgr.getAccountManager();
                mLedger = coreAcctMgr.getLedger();
            }
        }
        mValues = new JSONObject();
        mLogged = false;
        mStartTimes = new HashMap<String, Long>();
    }

    /**
     * A JSONException, e.g. for a NaN double, becomes an IllegalArgument runtime exception;
     * returns this so calls chain.
     */
    protected AnalyticsEvent add(String key, Object value) {
        if (mLedger != null) {
            try {
                mValues.put(key, value);
            } catch (JSONException e) {
                throw new DbxRuntimeException.IllegalArgument("The value was not JSON-able");
            }
        }

        return this;
    }

    protected void startTimerForKey(String key) {
        mStartTimes.put(key, SystemClock.elapsedRealtime());
    }

    /**
     * Stores milliseconds since the matching start under the same key, e.g. started at 1000 and
     * stopped at 1250 gives 250; the start stays in the map.
     */
    protected void stopTimerForKey(String key) {
        Long time = mStartTimes.get(key);
        if (time == null) {
            throw new DbxRuntimeException.BadState(
                    "Must call startTimerForKey before stopTimerForKey");
        }
        add(key, SystemClock.elapsedRealtime() - time);
    }

    /**
     * Wall-clock seconds with two decimals in US format, e.g. 1500 ms gives 1.50.
     */
    private static String timestamp() {
        return String.format(Locale.US, "%.02f", System.currentTimeMillis() / 1000.0);
    }

    protected void log() {
        // mLogged is set only when a ledger exists, and this check runs only with assertions
        // enabled.
        assert !mLogged;

        if (mLedger != null) {
            add("boot_ts", String.valueOf(SystemClock.elapsedRealtime()));
            add("ts", timestamp());

            Collection<String> uids = new ArrayList<String>();
            if (mAcct != null && mAcct.getUserId() != null) {
                uids.add(mAcct.getUserId());
            }
            JSONArray ja_uids = new JSONArray(uids);
            add("user_ids", ja_uids);

            CoreBatteryStateManager.State batteryState = CoreBatteryStateManager.getInstance().getState();
            add("battery_level", batteryState.level);
            add("charging_state", batteryState.charging);

            CoreNetworkStatus networkStatus = CoreNetworkStatus.getInstance();
            add("network_status", networkStatus.getStatus(null));

            String json = mValues.toString();
            mLedger.log(json);
            mLogged = true;
        }
    }
}
