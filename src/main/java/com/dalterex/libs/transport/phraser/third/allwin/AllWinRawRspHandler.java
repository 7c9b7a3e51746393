/*
 * Parses an HTTP JSON reply for one device family. Code -1 maps to a timeout fault and any other
 * non-200 code to an HTTP fault, returning early with no data. A 200 body must parse as a JSON
 * object.
 */
package com.dalterex.libs.transport.phraser.third.allwin;

import com.dalterex.libs.comnutils.utils.VLog;
import com.dalterex.libs.transport.ErrCode;
import com.dalterex.libs.transport.model.JsonRspMsg;
import com.dalterex.libs.transport.model.RspMsg;
import com.dalterex.libs.transport.phraser.IRawRspPhraser;

import org.json.JSONObject;

public class AllWinRawRspHandler implements IRawRspPhraser{
    public final static String TAG = "AllWinRawRspHandler";

    @Override
    public RspMsg phrase(String rsp, int code) {

        JsonRspMsg rstMsg = new JsonRspMsg();
        if (code != 200) {
            VLog.e(TAG, "http getResponseCode():" + code);
            if (code == -1) {
                rstMsg.faultNo = ErrCode.HTTP_RSP_TIMEOUT_ERR;
            } else {
                rstMsg.faultNo = ErrCode.HTTP_RSP_ERR;
            }
            return rstMsg;
        }
        rstMsg.dataStr = rsp;
        rstMsg.faultNo = 0;
        try{
            rstMsg.jsonRstData = new JSONObject(rsp);

        }catch (Exception e){
            // A parse failure reuses the HTTP fault code. dataStr keeps the raw body, and
            // jsonRstData stays null.
            rstMsg.faultNo = ErrCode.HTTP_RSP_ERR;
            VLog.e(TAG, e.getMessage());
        }

        return rstMsg;
    }
}
