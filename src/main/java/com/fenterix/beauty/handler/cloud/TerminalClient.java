/*
 * Body of the device report, serialized through the ObjectMapper; PhoneNao sets every field except
 * location.
 */
package com.fenterix.beauty.handler.cloud;

public class TerminalClient {

	/**
	 * 手机型号
	 */
	public static final String CLINET_MODEL = "android";

	/**
	 * 手机唯一标识IMEI号
	 */
	public String imei;

	/**
	 * 系统信息
	 */
	public String osInfo;

	/**
	 * APP版本
	 */
	public String appVersion;

	/**
	 * APP渠道识别码
	 */
	public String appVendor;

	/**
	 * 手机型号
	 */
	public String model;
	/**
	 * 手机当前所在位置
	 */
	public String location;
}
