/*
 * Reports this device to the server. pushTerminalClient fills a TerminalClient from the
 * application's AppInfo and PhoneService, posts it as JSON, and judges the reply through
 * CloudRst.makeJson.
 */
package com.fenterix.beauty.handler.cloud;

import com.dalterex.libs.comnutils.utils.VLog;
import com.github.kevinsawicki.http.HttpRequest;
import com.fenterix.beauty.MyApplication;
import com.fenterix.beauty.model.AppInfo;

import org.json.JSONObject;

/**
 * 手机相关请求
 */
public class PhoneNao extends BaseNao {

	/**
	 * 推送手机信息
	 */
	public boolean pushTerminalClient() {
		final AppInfo appInfo = MyApplication.getApplication().appInfo;
		final PhoneService phoneService = MyApplication.getApplication().phoneService;

		HttpRequest req = HttpRequest.post(SvrApi.PUSH_TERMINAL_CLIENT);
		req.contentType("application/json");
		try {
			TerminalClient client = new TerminalClient();
			client.model = TerminalClient.CLINET_MODEL;
			// On first use getImei may create and persist a new identifier.
			client.imei = phoneService.getImei();
			client.osInfo = phoneService.getSystemVerInfo();
			client.appVersion = appInfo.appVersion;
			client.appVendor = appInfo.pcode;
			String bodyJson = omapper.writeValueAsString(client);

			req.send(bodyJson);

			int rsp = req.code();
			String rbody = req.body();

			CloudRst<JSONObject> rst = CloudRst.makeJson(rsp, rbody);
			VLog.v(TAG, String.format("url:%s|param:%s|rsp:%s|rbody:%s", SvrApi.PUSH_TERMINAL_CLIENT, bodyJson, rsp,
					rbody));

			// True only for HTTP 200 with server code 0; any other reply, or an exception while
			// building or sending, ends in false.
			if (rst.isSuccess()) {
				return true;
			}
		} catch (Exception e) {
			VLog.e(TAG, e);
		}
		return false;
	}

}
