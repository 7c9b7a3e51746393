/*
 * Turns an HTTP response body into an RspMsg. A body that starts with an XML declaration goes to
 * XMLRawRspHandler. Any other body is read as lines of key=value pairs into a map, and an optional
 * leading status line becomes faultNo.
 */
package com.dalterex.libs.transport.phraser.third.mstar;

import com.dalterex.libs.comnutils.utils.CommonUtil;
import com.dalterex.libs.comnutils.utils.StringUtils;
import com.dalterex.libs.comnutils.utils.VLog;
import com.dalterex.libs.transport.ErrCode;
import com.dalterex.libs.transport.model.RspMsg;
import com.dalterex.libs.transport.phraser.IRawRspPhraser;
import com.dalterex.libs.transport.phraser.third.nvt.XMLRawRspHandler;

import java.util.HashMap;
import java.util.Map;

public class MSTARRawResHandler implements IRawRspPhraser{
	private final static String MID_EQUAL_MARK ="=";
	private final static String TAG = "MSTARRawResHandler";
	@Override
	public RspMsg phrase( String dataStr,int responseCode) {
		RspMsg rspData = new RspMsg();
		if (responseCode != 200) {
			VLog.e(TAG,"http getResponseCode():" + responseCode);
			rspData.faultNo = ErrCode.HTTP_RSP_ERR;
		}else {
			rspData.dataStr = dataStr;
			if (dataStr.startsWith("<?xml")) { // 包含xml文本，按xml解析
				XMLRawRspHandler xmlRawRspHandler = new XMLRawRspHandler();
				// The XML handler builds its own message, so the dataStr set above is replaced by
				// the one that handler stores.
				rspData = xmlRawRspHandler.phrase(dataStr, responseCode);
			} else {
				rspData.dataMap = new HashMap<String, String>();
				rspData.faultNo = getKeyValueMap(dataStr, rspData.dataMap);
			}
		}
		return rspData;
	}
	public int getKeyValueMap(String httpRes,Map<String,String> resMap){
		if (StringUtils.isEmpty(httpRes)) {
			return -1;
		}
		String[] lineStrs =httpRes.split("\n");
		int phraseRst = 0;
		if (lineStrs.length > 0) {
			// A numeric first line counts as a status only when there are at least two lines; a
			// nonzero status skips the map, e.g. "3\nname=x" returns 3 with an empty map.
			if (lineStrs.length >= 2) {
				if (CommonUtil.isInteger(lineStrs[0].trim())) {
					try {
						phraseRst = Integer.valueOf(lineStrs[0].trim());
					} catch (Exception e) {
						phraseRst = 0;
					}
				}else {
					phraseRst = 0;
				}
			}

			if (phraseRst == 0) { // 解析成功
				int equalIndex = -1;
				for (String lineStr:lineStrs) {
					equalIndex = lineStr.indexOf(MID_EQUAL_MARK);
					// Requiring an index above 0 keeps a line like "=x" from adding an empty key;
					// keys are lowercased, and a later duplicate overwrites an earlier one.
					if (equalIndex > 0) {
						resMap.put(lineStr.substring(0, equalIndex).trim().toLowerCase(), lineStr.substring(equalIndex+1).trim());
					}
				}
			}
		}
		return phraseRst;
	}
}
