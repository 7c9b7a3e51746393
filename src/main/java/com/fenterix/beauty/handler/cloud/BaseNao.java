/*
 * Base for request classes: each instance gets its own class name as a log tag and the mapper from
 * JsonUtils.
 */
package com.fenterix.beauty.handler.cloud;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalterex.libs.comnutils.utils.JsonUtils;

public class BaseNao {
	public final String TAG = getClass().getSimpleName();

	public ObjectMapper omapper;

	public BaseNao() {
		omapper = JsonUtils.getObjectMapper();
	}
}
