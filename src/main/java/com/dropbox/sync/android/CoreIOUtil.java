package com.dropbox.sync.android;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stream helpers.
 */
class CoreIOUtil {
    /**
     * Copies everything left in {@code in} to {@code out} through {@code buffer}.
     *
     * @param bytesCopied if not null, each chunk's size is added to it as it is copied.
     */
    static void copyStreamToStream(InputStream in, OutputStream out, byte[] buffer,
                                   AtomicLong bytesCopied) throws IOException {
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
            if (null != bytesCopied) {
                bytesCopied.addAndGet(n);
            }
        }
    }
}
