package com.dropbox.sync.android;

/**
 * Information about a linked account, as the server reported it.
 */
public final class DbxAccountInfo {
    final String userId;

    /** The name to show for the user. */
    public final String displayName;

    /** The user's own name. */
    public final String userName;

    /** The user's organization, or null when there is none. */
    public final String orgName;

    /** The server's whole answer, as JSON. */
    final String rawJson;

    /**
     * Only displayName is checked. userId, userName, orgName and rawJson may be null, and equals
     * compares them with nullableEquals.
     */
    DbxAccountInfo(String userId, String displayName, String userName, String orgName,
                   String rawJson) {
        if (null == displayName) throw new NullPointerException("displayName must be non-null.");
        this.userId = userId;
        this.displayName = displayName;
        this.userName = userName;
        this.orgName = orgName;
        this.rawJson = rawJson;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DbxAccountInfo)) return false;
        DbxAccountInfo other = (DbxAccountInfo) o;
        return CoreStringUtil.nullableEquals(userId, other.userId)
                && displayName.equals(other.displayName)
                && CoreStringUtil.nullableEquals(userName, other.userName)
                && CoreStringUtil.nullableEquals(orgName, other.orgName)
                && CoreStringUtil.nullableEquals(rawJson, other.rawJson);
    }

    @Override
    public int hashCode() {
        // Hashes only userId and displayName, which equals also compares, so equal objects always
        // hash alike.
        return 31 * CoreStringUtil.nullableHashCode(userId) + displayName.hashCode();
    }

    @Override
    public String toString() {
        // Prints only the display name, not the id or the raw JSON.
        return "<DbxAccountInfo " + CoreStringUtil.jq(displayName) + ">";
    }
}
