/*
 * Turns an HTTP status and response body into an immutable result holding the status, a server
 * code, a parsed payload and the raw body. Each factory parses only when the status is 200 and the
 * body is wrapped in braces. parseCode reads the code, and parseResult picks the payload, which is
 * converted only when the code is zero. When the status is not 200 or the body is not
 * brace-wrapped, the code stays UNKNOWN_ERR and the result stays null. Callers test isSuccess,
 * which checks the server code rather than the HTTP status.
 */
package com.fenterix.beauty.handler.cloud;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalterex.libs.comnutils.utils.JsonUtils;
import com.dalterex.libs.comnutils.utils.VLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CloudRst<T> {
	public static final String TAG = "CloudRst";
	public final int httpStatus;
	public final int code;
	public final T result;
	/**
	 * Raw body kept exactly as received whatever the outcome; toString shows only this field.
	 */
	public final String original;
	/**
	 * One mapper shared by all results, used by makeObj and makeListObj to map payloads to
	 * classes.
	 */
	private static ObjectMapper omapper;
	static {
		omapper = JsonUtils.getObjectMapper();
	}

	/**
	 * A non-200 status leaves the code at UNKNOWN_ERR, so this is false even when the body carries
	 * code 0.
	 */
	public boolean isSuccess() {
		return code == SvrCode.ERROR_CODE_OK;
	}

	private CloudRst(int httpStatus, int code, T result, String original) {
		super();
		this.httpStatus = httpStatus;

		this.code = code;
		this.result = result;
		this.original = original;
	}

	@Override
	public String toString() {
		return "CloudRst{" +
				"original='" + original + '\'' +
				'}';
	}

	/**
	 * 返回基本类型
	 */
	public static CloudRst<String> makeString(int httpStatusCode, String resultJsonStr) {
		// Example: status 200 with body {code:0,result:{a:1}} gives code 0 and the text {"a":1};
		// status 500 gives UNKNOWN_ERR and null.
		int code = SvrCode.UNKNOWN_ERR;
		String result = null;
		if (httpStatusCode == SvrCode.HTTP_OK) {
			try {
				// A plain-text or array body is not parsed and keeps UNKNOWN_ERR; a null body
				// throws here and is caught.
				if (resultJsonStr.startsWith("{") && resultJsonStr.endsWith("}")) {
					JSONObject jobj = new JSONObject(resultJsonStr);
					code = parseCode(jobj);
					if (code == SvrCode.ERROR_CODE_OK) {
						Object ores = parseResult(jobj);
						// A nested object or a number gives its text.
						result = ores == null ? null : ores.toString();
					}// if end
				}// if end
			} catch (Exception e) {
				VLog.e(TAG, e);
			}
		} // if end
		return new CloudRst<String>(httpStatusCode, code, result, resultJsonStr);
	}

	/**
	 * 接口返回格式为{code:xx,result:xxxxx}
	 */
	public static CloudRst<JSONObject> makeJson(int httpStatusCode, String resultJsonStr) {
		int code = SvrCode.UNKNOWN_ERR;
		JSONObject result = null;
		if (httpStatusCode == SvrCode.HTTP_OK) {
			try {
				if (resultJsonStr.startsWith("{") && resultJsonStr.endsWith("}")) {
					JSONObject jobj = new JSONObject(resultJsonStr);
					code = parseCode(jobj);
					if (code == SvrCode.ERROR_CODE_OK) {
						Object ores = parseResult(jobj);
						// A payload given as an object is used as is, and one given as a string is
						// parsed as JSON; an array or a number leaves the result null.
						if (ores instanceof JSONObject) {
							result = (JSONObject) ores;
						} else if (ores != null && ores instanceof String) {
							result = new JSONObject((String) ores);
						} // if end
					}// if end
				}// if end
			} catch (Exception e) {
				VLog.e(TAG, e);
			}
		} // if end
		return new CloudRst<JSONObject>(httpStatusCode, code, result, resultJsonStr);

	}

	/**
	 * 返回的错误码格式为{code:xxxx,result:xxxx}
	 */
	public static <T> CloudRst<T> makeObj(int httpStatusCode, String resultJsonStr, Class<T> clzz) {
		int code = SvrCode.UNKNOWN_ERR;
		T result = null;
		if (httpStatusCode == SvrCode.HTTP_OK) {
			try {
				if (resultJsonStr.startsWith("{") && resultJsonStr.endsWith("}")) {
					JSONObject jobj = new JSONObject(resultJsonStr);
					code = parseCode(jobj);
					if (code == SvrCode.ERROR_CODE_OK) {
						Object ores = parseResult(jobj);
						// If no result key is present, ores is null and this throws. The catch
						// then resets the code to UNKNOWN_ERR, as for a result that does not map.
						result = omapper.readValue(ores.toString(), clzz);
					}// if end
				}// if end
			} catch (Exception e) {
				// handleErrRsp resets the code, so a body with code 0 whose payload fails to map
				// no longer reports success.
				code = handleErrRsp(resultJsonStr);
				VLog.e(TAG, e);
			}
		} // if end
		return new CloudRst<T>(httpStatusCode, code, result, resultJsonStr);
	}

	/**
	 * 返回的错误码格式为{code:xxxx,result:xxxx}
	 */
	public static <T> CloudRst<List<T>> makeListObj(int httpStatusCode, String resultJsonStr, Class<T> clzz) {
		int code = SvrCode.UNKNOWN_ERR;
		List<T> result = null;
		if (httpStatusCode == SvrCode.HTTP_OK) {
			try {
				if (resultJsonStr.startsWith("{") && resultJsonStr.endsWith("}")) {

					JSONObject jobj = new JSONObject(resultJsonStr);
					code = parseCode(jobj);

					if (code == SvrCode.ERROR_CODE_OK) {
						Object ores = parseResult(jobj);
						// Maps the payload's JSON text to an ArrayList whose elements are of type
						// clzz; a missing payload throws, as in makeObj.
						result = JsonUtils.toObjectList(omapper, ores.toString(), ArrayList.class, clzz);
					}// if end

				}// if end
			} catch (Exception e) {
				// As in makeObj, a failure here resets the code to UNKNOWN_ERR.
				code = handleErrRsp(resultJsonStr);
				VLog.e(TAG, e);
			}
		} // if end
		return new CloudRst<List<T>>(httpStatusCode, code, result, resultJsonStr);
	}

	/**
	 * 获取json中的result
	 */
	private static Object parseResult(JSONObject jobj) {
		// Keys are tried in the order result, error_info, data; a key that is absent or holds JSON
		// null is skipped, so {code:0,result:null,data:{a:1}} yields {a:1}.
		if (!jobj.isNull("result"))
			return jobj.opt("result");
		if (!jobj.isNull("error_info"))
			return jobj.opt("error_info");
		if (!jobj.isNull("data"))
			return jobj.opt("data");

		return null;
	}

	/**
	 * code is preferred over error_code; optInt also converts a numeric string, so "5" reads as 5.
	 */
	private static int parseCode(JSONObject jobj) {
		if (!jobj.isNull("code"))
			return jobj.optInt("code");
		if (!jobj.isNull("error_code"))
			return jobj.optInt("error_code");

		return SvrCode.UNKNOWN_ERR;
	}

	/**
	 * Ignores the body and returns UNKNOWN_ERR for any input.
	 */
	public static int handleErrRsp(String resultJsonStr) {
		return SvrCode.UNKNOWN_ERR;
	}

}
