/*
 * Stand-in for the analytics log writer: it keeps each logged line in a file in its log folder,
 * starting a new file when one reaches the size limit, and uploads nothing.
 */
package com.dropbox.ledger.android;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class Ledger {
    static final String LOG_FILE_NAME = "ledger.log";

    /** What the native library is given for a ledger; this one has no native side. */
    public static class NativeLedgerHandles {
        public final long mHandles;
        public final long mContext;

        NativeLedgerHandles(long handles, long context) {
            mHandles = handles;
            mContext = context;
        }
    }

    public static class Builder {
        private int mLogfileSize;
        private String mLogfileDirectory;

        /** Lines are written as they are logged, so there is nothing to flush. */
        public Builder setFlushInterval(int seconds) {
            return this;
        }

        public Builder setLogfileSize(int bytes) {
            mLogfileSize = bytes;
            return this;
        }

        public Builder setLogfileDirectory(String dir) {
            mLogfileDirectory = dir;
            return this;
        }

        /** Where the logs would be uploaded; this stand-in uploads nothing. */
        public Builder setUrl(URL url) {
            return this;
        }

        public Ledger build() {
            if (null == mLogfileDirectory) {
                throw new IllegalStateException("Ledger needs a log file directory.");
            }
            return new Ledger(new File(mLogfileDirectory), mLogfileSize);
        }
    }

    private final File mDir;
    private final int mLogfileSize;

    private Ledger(File dir, int logfileSize) {
        mDir = dir;
        mLogfileSize = logfileSize;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public NativeLedgerHandles getHandles() {
        return new NativeLedgerHandles(0, 0);
    }

    /**
     * Appends the line to the current log file. A full file is kept as "ledger.log.1", replacing
     * the one kept before.
     */
    public synchronized void log(String line) {
        File file = new File(mDir, LOG_FILE_NAME);
        if (mLogfileSize > 0 && file.length() >= mLogfileSize) {
            File old = new File(mDir, LOG_FILE_NAME + ".1");
            old.delete();
            file.renameTo(old);
        }
        mDir.mkdirs();
        try (OutputStream out = new FileOutputStream(file, true)) {
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // A log line that can't be kept is dropped; logging must not fail the caller.
        }
    }
}
