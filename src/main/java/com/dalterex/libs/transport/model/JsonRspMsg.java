/*
 * Reply whose result is held as a JSON object.
 */
package com.dalterex.libs.transport.model;

import org.json.JSONObject;

public class JsonRspMsg extends RspMsg {
    public JSONObject jsonRstData;

    @Override
    public String toString() {
        return "faultNo:" + faultNo + ",json:" + jsonRstData;
    }

    /**
     * Unlike the base version, this leaves dataStr untouched and returns this unchanged.
     */
    @Override
    public RspMsg phraseRstStr(String str) {
        return this;
    }
}
