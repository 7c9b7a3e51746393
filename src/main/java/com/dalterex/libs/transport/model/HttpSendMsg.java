/*
 * Message sent over HTTP to a terminal. The method defaults to POST, and the destination comes
 * from the terminal through the base constructors.
 */
package com.dalterex.libs.transport.model;

import com.dalterex.libs.transport.constant.NetworkContast;

public class HttpSendMsg extends SendMsg {
    public int httpMethod = NetworkContast.HTTP_METHOD_POST;

    public HttpSendMsg(Terminal dev){
        super(dev);
    }
    public HttpSendMsg(Terminal dev, String payloadStr){
        super(dev, payloadStr);
    }
}
