/*
 * HTTP connection settings. The scheme defaults to http, and the URL prefix comes from shared
 * constants.
 */
package com.dalterex.libs.transport.model;

import com.dalterex.libs.transport.constant.TransportConstants;

public class HttpConnInfo extends ConnInfo {
    public String protol = "http";
    public String httpUrlPre = TransportConstants.HTTP_URL_PRE;
}
