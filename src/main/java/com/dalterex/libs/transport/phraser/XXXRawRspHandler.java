/*
 * Parses an HTTP JSON reply. A status other than 200 sets an HTTP fault, which an "errcode" field
 * in the body can override. A non-empty "data" field becomes the result object; without one, the
 * whole body does. JSON that can't be parsed sets a parse fault.
 */
package com.dalterex.libs.transport.phraser;

import android.text.TextUtils;

import com.dalterex.libs.comnutils.utils.VLog;
import com.dalterex.libs.transport.ErrCode;
import com.dalterex.libs.transport.model.JsonRspMsg;
import com.dalterex.libs.transport.model.RspMsg;

import org.json.JSONObject;

public class XXXRawRspHandler implements IRawRspPhraser {
    public static final String TAG = "VYRawRspHandler";

    @Override
    public RspMsg phrase(String rsp, int code) {
        JsonRspMsg rspMsg = new JsonRspMsg();
        if (code != 200) {
            VLog.e(TAG, "http getResponseCode():" + code);
            rspMsg.faultNo = ErrCode.HTTP_RSP_ERR;
        } else {
            rspMsg.faultNo = 0;
        }
        rspMsg.dataStr = rsp;
        // Starts as an empty object, so callers get a non-null result even when the body is empty.
        rspMsg.jsonRstData = new JSONObject();
        if (!TextUtils.isEmpty(rspMsg.dataStr)) {
            JSONObject json;
            try {
                json = new JSONObject(rspMsg.dataStr);
                // Without an "errcode" field the HTTP fault stays.
                rspMsg.faultNo = json.optInt("errcode", rspMsg.faultNo);
                String dataContent = json.optString("data");
                if (TextUtils.isEmpty(dataContent)) {
                    rspMsg.jsonRstData = json;
                } else {
                    // data must hold JSON object text, either nested as an object or given as a
                    // string. A number such as 5 turns into "5" and fails to parse here.
                    rspMsg.jsonRstData = new JSONObject(dataContent);
                }
            } catch (Exception e) {
                // Replaces any errcode already read. jsonRstData stays the empty object, because
                // both parse calls throw before they assign it.
                rspMsg.faultNo = ErrCode.COMN_PHRASE_JSON_ERR;
                VLog.e(TAG, e);
            }
        }
        return rspMsg;
    }
}
