/*
 * Base for download listeners that adds a public field where the caller can attach any object.
 */
package com.dalterex.libs.transport.listener;

public abstract class AbsDownloadProgressListener implements DownloadProgressListener {

    public Object objTag;

}
