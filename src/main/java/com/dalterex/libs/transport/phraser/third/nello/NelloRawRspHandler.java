/*
 * Converts a JSON HTTP body into a NelloRspMsg, setting faultNo from the status code (-1 maps to
 * the timeout error) or from whether the body parses as a JSON object.
 */
package com.dalterex.libs.transport.phraser.third.nello;

import com.dalterex.libs.comnutils.utils.VLog;
import com.dalterex.libs.transport.ErrCode;
import com.dalterex.libs.transport.model.NelloRspMsg;
import com.dalterex.libs.transport.model.RspMsg;
import com.dalterex.libs.transport.phraser.IRawRspPhraser;

import org.json.JSONObject;

public class NelloRawRspHandler implements IRawRspPhraser{
	public final static String TAG = "NelloRawRspHandler";
	@Override
	public RspMsg phrase( String dataStr,int responseCode) {
		NelloRspMsg rspData = new NelloRspMsg();
		if (responseCode != 200) {
			VLog.e(TAG,"http getResponseCode():" + responseCode);
			if (responseCode == -1) {
				rspData.faultNo = ErrCode.HTTP_RSP_TIMEOUT_ERR;
			}else {
				rspData.faultNo = ErrCode.HTTP_RSP_ERR;
			}
		}else {
			rspData.dataStr = dataStr;
			rspData.faultNo = 0;
			try {
				rspData.jsonRstData = new JSONObject(dataStr);
			} catch (Exception e) {
				rspData.faultNo = ErrCode.HTTP_RSP_ERR;
				VLog.e(TAG,e.getMessage());
			}
		}
		return rspData;
	}
}
