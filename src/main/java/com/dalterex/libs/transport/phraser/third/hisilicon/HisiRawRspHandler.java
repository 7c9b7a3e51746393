/*
 * Parses a text reply made of lines like var key="value"; each ending in CRLF, into a key/value
 * map. When the reply contains SvrFuncResult, it reads a fault number from fixed positions
 * instead. Non-200 codes return early, with -1 meaning timeout.
 */
package com.dalterex.libs.transport.phraser.third.hisilicon;

import com.dalterex.libs.comnutils.utils.VLog;
import com.dalterex.libs.transport.ErrCode;
import com.dalterex.libs.transport.model.JsonRspMsg;
import com.dalterex.libs.transport.model.RspMsg;
import com.dalterex.libs.transport.phraser.IRawRspPhraser;

import java.util.HashMap;
import java.util.Map;

public class HisiRawRspHandler implements IRawRspPhraser {
    public final static String TAG = "HisiRawRspHandler";
    private static final String HEAD_VAR = "var ";
    private static final String MID_EQUAL_MARK = "=\"";
    private static final String TAIL_SEMICOLON = "\";\r\n";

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

        Map<String, String> map = new HashMap<>();
        // Replies containing SvrFuncResult get no dataMap.
        if (rsp.contains("SvrFuncResult")) {
            //SvrFuncResult返回值特殊处理
            try {
                // Reads characters 15 to 19 as the fault number. A shorter reply, or non-numeric
                // text at those positions, falls back to -1.
                rstMsg.faultNo = Integer.parseInt(rsp.substring(15, 20));
            } catch (Exception e) {
                rstMsg.faultNo = -1;
                VLog.e(TAG, e.getMessage(), e);
            }
        } else {
            getKeyValueMap(rsp, map);
            rstMsg.dataMap = map;
        }
        return rstMsg;
    }


    /**
     * Scans forward for each "var " marker. The trimmed text up to =" becomes the key, and the
     * text up to the next ";CRLF becomes the value. A later duplicate key overwrites an earlier
     * one. Returns how many pairs were stored; a null map returns 0 without scanning.
     */
    public static int getKeyValueMap(String data, Map<String, String> map) {
        if (map == null) {
            return 0;
        }
        int keyValueParamCount = 0;
        int varYHPos = data.indexOf(HEAD_VAR, 0);
        int equalMarkHYPos, hangMarkWHPos;
        String key, value;
        while (varYHPos >= 0) {
            equalMarkHYPos = data.indexOf(MID_EQUAL_MARK, varYHPos);
            hangMarkWHPos = data.indexOf(TAIL_SEMICOLON, varYHPos);
            // Stops at the first malformed entry and keeps the pairs already found. For var
            // a="1";\r\n followed by var b; the second var has no =", so only a is stored and the
            // count is 1.
            if ((varYHPos < equalMarkHYPos) && (equalMarkHYPos < hangMarkWHPos)) {
                key = data.substring(varYHPos + HEAD_VAR.length(), equalMarkHYPos).trim();
                value = data.substring(equalMarkHYPos + MID_EQUAL_MARK.length(),
                        hangMarkWHPos).trim();
                map.put(key, value);
                keyValueParamCount++;
                // Resumes after the terminator so the next search can't match this entry again.
                varYHPos = data.indexOf(HEAD_VAR, hangMarkWHPos + TAIL_SEMICOLON.length());
            } else {
                break;
            }
        }
        return keyValueParamCount;
    }
}
