package com.dropbox.sync.android;

import java.util.Date;

/**
 * Information about a file or folder at a point in time.
 */
public final class DbxFileInfo {
    /** The path of the file or folder. */
    public final DbxPath path;

    /** Whether this is a folder. */
    public final boolean isFolder;

    /** The size of the file in bytes; 0 for a folder. */
    public final long size;

    /** When the file or folder was last modified. */
    public final Date modifiedTime;

    /** Whether a thumbnail can be made for this file. */
    public final boolean thumbExists;

    /** The name of the icon that suits this file's type. */
    public final String iconName;

    DbxFileInfo(DbxPath path, boolean isFolder, long size, Date modifiedTime, boolean thumbExists,
                String iconName) {
        // path and modifiedTime are required. iconName may be null.
        if (null == path) throw new NullPointerException("path must be non-null.");
        if (null == modifiedTime) throw new NullPointerException("modifiedTime must be non-null.");
        this.path = path;
        this.isFolder = isFolder;
        this.size = size;
        // The Date is kept as passed, not copied. Changing it later changes equals and hashCode.
        this.modifiedTime = modifiedTime;
        this.thumbExists = thumbExists;
        this.iconName = iconName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DbxFileInfo)) return false;
        DbxFileInfo other = (DbxFileInfo) o;
        return path.equals(other.path)
                && isFolder == other.isFolder
                && size == other.size
                && modifiedTime.equals(other.modifiedTime)
                && thumbExists == other.thumbExists
                && CoreStringUtil.nullableEquals(iconName, other.iconName);
    }

    @Override
    public int hashCode() {
        // Covers path, isFolder, size and modifiedTime only. thumbExists and iconName are left
        // out, and equal objects still hash alike.
        int result = 17;
        result = 31 * result + path.hashCode();
        result = 31 * result + (isFolder ? 1231 : 1237);
        result = 31 * result + (int) (size ^ (size >>> 32));
        result = 31 * result + modifiedTime.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // A folder prints "folder" with no size. The time prints as milliseconds since the epoch.
        return "<DbxFileInfo " + path.log() + (isFolder ? " folder" : " " + size + " bytes")
                + ", modified " + modifiedTime.getTime() + ">";
    }
}
