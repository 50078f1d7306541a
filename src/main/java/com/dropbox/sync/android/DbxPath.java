package com.dropbox.sync.android;

/**
 * Represents an absolute path in a Dropbox file system. You should call
 * {@link #toString} if you need to display the path to a user, and
 * {@link #log} if you need to log it anywhere.
 *
 */
public final class DbxPath implements Comparable<DbxPath> {
    /**
     * A DbxPath that points at the root of the entire file system.
     */
    public static final DbxPath ROOT = new DbxPath();

    /**
     * Thrown when you try to construct a {@link DbxPath} but the path is invalid.
     */
    public static class InvalidPathException extends DbxRuntimeException.IllegalArgument {
        private static final long serialVersionUID = 1L;
        InvalidPathException(String message, Exception e) {
            super(message, e);
        }
    }

    private final String mPath;

    // TODO: Can mCanonPath == mPath?
    private final String mCanonPath;

    /**
     * Hashed path for logging. See {@link DbxPath#log} for explanation.
     */
    private final String mHashedPath;
    /**
     * Native path object. Its reference is released in finalize.
     */
    private final long mNativeHandle;

    /**
     * Constructs the path for the root folder in the Dropbox file system.
     */
    private DbxPath() {
        this("/");
    }

    /**
     * Constructs a DbxPath based on the given path string.
     *
     * @param path the path string. Must start with "/".
     *
     * @throws InvalidPathException if path is not well-formed.
     */
    @SuppressWarnings("ConstantConditions") // Calling DbxPath.ROOT in static constructor will be null
    public DbxPath(String path) throws InvalidPathException {
        NativeLib nl = NativeLib.getInstance();
        try {
            // The native layer validates the path, and its illegal-argument error is rethrown as
            // InvalidPathException.
            mNativeHandle = nl.createPath(path);
        } catch (DbxRuntimeException.IllegalArgument e) {
            throw new InvalidPathException(e.getMessage(), e);
        }
        // The original, canonical and hashed forms are all read from the native handle once and
        // cached.
        mPath = nl.getOriginalPath(mNativeHandle);
        mCanonPath = nl.getCanonicalPath(mNativeHandle);
        mHashedPath = nl.getHashedPath(mNativeHandle);
    }

    /**
     * Constructs a DbxPath from the given parent dir and child name
     *
     * @param parent
     *            must be a well-formed absolute path (beginning with "/")
     * @param childName
     *            shouldn't contain a '/' character. But if it does, it will be
     *            normalized in the constructed path.
     *
     * @throws InvalidPathException if the resulting path components are not well-formed.
     */
    public DbxPath(DbxPath parent, String childName) throws InvalidPathException {
        // makeChildPath avoids a double slash when the parent already ends in "/".
        this(makeChildPath(parent.mPath, childName));
    }

    /**
     * Constructs a DbxPath from a native DbxPath handle.
     *
     * @param nativePathHandle
     *            must be an retained handle. Caller is responsible for releasing the handle. This
     *            constructor takes its own reference to the handle, so the
     *            caller can safely release the handle once the constructor has returned.
     */
    DbxPath(long nativePathHandle) {
        NativeLib nl = NativeLib.getInstance();
        mPath = nl.getOriginalPath(nativePathHandle);
        mCanonPath = nl.getCanonicalPath(nativePathHandle);
        mHashedPath = nl.getHashedPath(nativePathHandle);
        // Takes this object's own reference so that finalize can release it independently of the
        // caller.
        nl.incrementPathRef(nativePathHandle);
        mNativeHandle = nativePathHandle;
    }

    @Override
    protected void finalize() {
        if (0 != mNativeHandle) {
            NativeLib.getInstance().releasePathRef(mNativeHandle);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && equals((DbxPath) o);
    }

    private boolean equals(DbxPath o) {
        // Equality, ordering and hashing all use the canonical form, so differently spelled paths
        // with the same canonical form are equal.
        return mCanonPath.equals(o.mCanonPath);
    }

    /**
     * Compares this path to another one by their canonical forms.
     * This is useful for sorting a list of paths.
     */
    public int compareTo(DbxPath other) {
        return mCanonPath.compareTo(other.mCanonPath);
    }

    @Override
    public int hashCode() {
        return mCanonPath.hashCode();
    }

    /**
     * Returns the absolute path. For display only, do not use for logging
     * (see {@link DbxPath#log}).
     */
    @Override
    public String toString() {
        return mPath;
    }

    /**
     * Returns a "loggable" string for this path. Logging the actual path can be dangerous because
     * users' file names can contain sensitive information.
     */
    public String log() {
        return mHashedPath;
    }

    /**
     * @return the file or folder name of the path. Returns "" if this path represents the root folder.
     */
    public String getName() {
        // For example, "/a/b.txt" gives "b.txt", and the root "/" gives "".
        return mPath.substring(mPath.lastIndexOf("/") + 1);
    }

    /**
     * @return the path that represents the parent file or folder. Returns null if this path
     * represents the root folder.
     */
    public DbxPath getParent() {
        if (mPath.equals("/")) {
            return null;
        } else {
            int lastSlash = mPath.lastIndexOf("/");
            if (lastSlash == 0) {
                // A single top-level name such as "/a" has the root as its parent.
                return ROOT;
            } else {
                return new DbxPath(mPath.substring(0, lastSlash));
            }
        }
    }

    /**
     * @return the {@link DbxPath} representing the child at relative path "name".
     */
    public DbxPath getChild(String name) {
        if (mPath.equals("/")) {
            return new DbxPath("/" + name);
        } else if (mPath.endsWith("/")) {
            return new DbxPath(mPath + name);
        } else {
            return new DbxPath(mPath + "/" + name);
        }
    }

    /**
     * @return true if the given path is the root or one of this path's ancestors. False otherwise.
     */
    public boolean isDescendantOf(DbxPath path) {
        if (path.mPath.equals("/")) {
            // All paths are descendants of the root
            return true;
        } else {
            // The trailing slash keeps "/ab" from counting as a descendant of "/a".
            return mCanonPath.startsWith(path.mCanonPath + "/");
        }
    }

    /**
     * @return true if this path is under or equals the given path.
     */
    public boolean isSameOrDescendantOf(DbxPath path) {
        return equals(path) || isDescendantOf(path);
    }

    long getNativeHandle() {
        return mNativeHandle;
    }

    /**
     * Returns parentPath + slash + childName.
     */
    private static String makeChildPath(String parentPath, String childName) {
        if (parentPath.endsWith("/")) {
            return parentPath + childName;
        } else {
            return parentPath + "/" + childName;
        }
    }
}
