package com.dropbox.sync.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.UUID;

/**
 * The app's {@link DbxConfig} together with what the library works out for itself: the server
 * hosts, the app's name and version, a device id and the user agent.
 */
class CoreConfig {
    /**
     * The system property naming the host of every server the library talks to; it defaults to
     * this machine.
     */
    static final String SERVER_HOST_PROPERTY = "sync.server.host";
    private static final String DEFAULT_SERVER_HOST = "localhost";

    private static final String PREFS_NAME = "CoreConfig-preferences";
    private static final String PREFKEY_DEVICE_ID = "device_id";

    static final class Hosts {
        final String api;
        final String apiDebug;
        final String content;
        final String web;
        final String notify;

        Hosts(String host) {
            api = host;
            apiDebug = host;
            content = host;
            web = host;
            notify = host;
        }
    }

    final DbxConfig publicConfig;
    final Hosts hosts;
    final String appName;
    final String appVersion;
    final String deviceId;
    final String userAgent;

    CoreConfig(Context appContext, DbxConfig publicConfig) {
        if (null == publicConfig) throw new NullPointerException("publicConfig");
        this.publicConfig = publicConfig;
        this.hosts = new Hosts(System.getProperty(SERVER_HOST_PROPERTY, DEFAULT_SERVER_HOST));
        this.appName = appContext.getPackageName();
        this.appVersion = readAppVersion(appContext);
        this.deviceId = readDeviceId(appContext);
        this.userAgent = publicConfig.appPlatform + " (" + appName + "/" + appVersion
                + "; Android " + Build.VERSION.RELEASE + ")";
    }

    private static String readAppVersion(Context appContext) {
        try {
            String version = appContext.getPackageManager()
                    .getPackageInfo(appContext.getPackageName(), 0).versionName;
            return (null == version) ? "0" : version;
        } catch (PackageManager.NameNotFoundException e) {
            return "0";
        }
    }

    /**
     * A random id made on the first run and kept in the app's preferences.
     */
    private static String readDeviceId(Context appContext) {
        SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String id = prefs.getString(PREFKEY_DEVICE_ID, null);
        if (null == id) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(PREFKEY_DEVICE_ID, id).commit();
        }
        return id;
    }
}
