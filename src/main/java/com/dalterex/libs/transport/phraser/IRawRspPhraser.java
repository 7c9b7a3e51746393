/*
 * Turns a raw response body and HTTP status code into a reply message.
 */
package com.dalterex.libs.transport.phraser;

import com.dalterex.libs.transport.model.RspMsg;

public interface IRawRspPhraser {
    /**
     * @param code http中返回的值
     */
    RspMsg phrase(String rsp, int code);
}
