/*
 * Endpoint URLs built once at class load from the cloud.url system property, or a default base
 * when it is unset.
 */
package com.fenterix.beauty.handler.cloud;

/**
 * 服务器的URL请求接口集合类
 */
public class SvrApi {
	public static String APPGW_RELEASE = System.getProperty("cloud.url", "https://api.cloud-service.example:8443");

	public static String API_IOT = APPGW_RELEASE + "/iot";

	/**
	 * 添加推送手机信息接口
	 */
	public final static String PUSH_TERMINAL_CLIENT = API_IOT + "/api/v1/client/mobile/add";
}
