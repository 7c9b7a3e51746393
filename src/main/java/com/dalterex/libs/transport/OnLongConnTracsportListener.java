/*
 * Listener with a start callback and an end callback for a long-connection transport.
 */
package com.dalterex.libs.transport;

public interface OnLongConnTracsportListener {
    void onStart();

    void onEnd();
}
