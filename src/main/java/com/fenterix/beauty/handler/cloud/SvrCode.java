/*
 * Server and HTTP constants: ERROR_CODE_OK and COMN_OK are both 0, and CloudRst uses UNKNOWN_ERR
 * when no code can be read.
 */
package com.fenterix.beauty.handler.cloud;

/**
 * 服务器返回码。
 */
public class SvrCode {
	public static final int ERROR_CODE_OK = 0;
	public static final int UNKNOWN_ERR = 0x700000;// 常规错误
	public static final int COMN_OK = 0;
	public static final int COMN_FAILED = -1;

	public static final int HTTP_OK = 200;

	public static final int HTTP_FOUND = 302;
	public static final int ERRO_RESULT = 400;
}
