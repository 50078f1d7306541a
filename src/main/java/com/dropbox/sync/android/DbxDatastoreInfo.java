/*
 * Holds a datastore's id, optional title and revision as an immutable value. equals compares all
 * three fields, and hashCode mixes them in the same order.
 */
package com.dropbox.sync.android;

/**
 * Information about a datastore: its id, its title (null when none is set) and its revision.
 */
public final class DbxDatastoreInfo {
    public final String id;
    public final String title;
    public final long rev;

    DbxDatastoreInfo(String id, String title, long rev) {
        if (null == id) throw new NullPointerException("id must be non-null.");
        this.id = id;
        this.title = title;
        this.rev = rev;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DbxDatastoreInfo)) return false;
        DbxDatastoreInfo other = (DbxDatastoreInfo) o;
        // title is the one field allowed to be null, so it alone goes through nullableEquals.
        return id.equals(other.id) && CoreStringUtil.nullableEquals(title, other.title)
                && rev == other.rev;
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + id.hashCode();
        result = 31 * result + CoreStringUtil.nullableHashCode(title);
        // Folds the 64-bit revision into an int by XORing its high and low halves, as
        // Long.hashCode does.
        result = 31 * result + (int) (rev ^ (rev >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "<DbxDatastoreInfo " + id + ", rev " + rev + ">";
    }
}
