/*
 * Holds an app's key, optional secret and sync options (dauth validation flag, ledger flag,
 * platform string), plus a connection factory field that, unlike the others, can be reassigned
 * after construction. The shorter constructors fill in the DEFAULT_ constants and chain down to
 * the six-argument constructor, which does all validation and assignment. toString, equals and
 * hashCode let configs be logged and compared by their settings.
 */
package com.dropbox.sync.android;

final class DbxConfig {

    public static final long UNLIMITED_CACHE_SIZE = 0L;
    public static final boolean DEFAULT_VALIDATE_DAUTH_CONFIG = true;
    public static final boolean DEFAULT_ENABLE_LEDGER = false;
    public static final String DEFAULT_APP_PLATFORM = "syncsdk";

    public final String appKey;
    public final String appSecret;

    public final boolean validateApplicationDAuthConfig;

    public final boolean enableLedger;

    public final String appPlatform;
    /**
     * Non-final, so it can be replaced after construction; it is null when either of the shorter
     * constructors is used.
     */
    public CoreHttpsURLConnectionFactory httpsUrlConnectionConstructor;

    public DbxConfig(String appKey, String appSecret) {
        this(appKey, appSecret, DEFAULT_VALIDATE_DAUTH_CONFIG);
    }

    public DbxConfig(String appKey, String appSecret, boolean validateApplicationDAuthConfig) {
        this(appKey, appSecret, validateApplicationDAuthConfig, DEFAULT_ENABLE_LEDGER, DEFAULT_APP_PLATFORM);
    }

    public DbxConfig(String appKey, String appSecret, boolean validateApplicationDAuthConfig,
                     boolean enableLedger, String appPlatform) {
        // Chains with a null connection factory.
        this(appKey, appSecret, validateApplicationDAuthConfig, enableLedger, appPlatform, null);
    }

    public DbxConfig(String appKey, String appSecret, boolean validateApplicationDAuthConfig,
                     boolean enableLedger, String appPlatform, CoreHttpsURLConnectionFactory httpsUrlConnectionConstructor) {
        if (null == appKey) throw new NullPointerException("'appKey' shouldn't be null");
        DbxToken.checkTokenArg(appKey, "appKey");
        if (null != appSecret) DbxToken.checkTokenArg(appSecret, "appSecret");
        this.appKey = appKey;
        this.appSecret = appSecret;
        this.validateApplicationDAuthConfig = validateApplicationDAuthConfig;
        this.enableLedger = enableLedger;
        this.appPlatform = appPlatform;
        this.httpsUrlConnectionConstructor = httpsUrlConnectionConstructor;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("{");
        // Only appKey is printed, so the secret never appears in the resulting string, e.g.
        // "{appKey=abc}".
        b.append("appKey=").append(appKey);
        b.append("}");
        return b.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DbxConfig)) return false;
        DbxConfig other = (DbxConfig) o;
        // Compares key, secret (null-tolerant), both flags and the connection factory; appPlatform
        // is not compared, so configs differing only in platform count as equal.
        return appKey.equals(other.appKey)
                && CoreStringUtil.nullableEquals(appSecret, other.appSecret)
                && validateApplicationDAuthConfig == other.validateApplicationDAuthConfig
                && enableLedger == other.enableLedger
                && CoreStringUtil.nullableEquals(httpsUrlConnectionConstructor, other.httpsUrlConnectionConstructor);
    }

    @Override
    public int hashCode() {
        // Standard 17/31 accumulation over fields that equals also compares; 1231 and 1237 are the
        // values Boolean.hashCode uses for true and false.
        int result = 17;
        result = 31 * result + appKey.hashCode();
        result = 31 * result + CoreStringUtil.nullableHashCode(appSecret);
        result = 31 * result + (validateApplicationDAuthConfig ? 1231 : 1237);
        result = 31 * result + (validateApplicationDAuthConfig ? 3708 : 1592);
        return result;
    }
}
