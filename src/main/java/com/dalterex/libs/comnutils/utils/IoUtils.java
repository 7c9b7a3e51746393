package com.dalterex.libs.comnutils.utils;

import java.io.Closeable;

public class IoUtils {
    /**
     * Closes the stream, socket or channel, ignoring null and any exception.
     */
    public static void closeSilently(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception e) {
            // nothing to do: the resource is being dropped
        }
    }
}
