/*
 * Checks how CloudRst's factories turn an HTTP status and a body into a code and a typed result.
 * The first test pins the code: it is read from "code", else from "error_code". It becomes
 * SvrCode.UNKNOWN_ERR when the status is not 200, the body is not a JSON object, or neither key is
 * present. The second test pins which key feeds the result: "result" first, then "error_info",
 * then "data", where "data" may hold JSON inside a string.
 */
package com.fenterix.beauty.handler.cloud;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CloudRstTest {

    @Test
    public void codeIsReadFromCodeElseErrorCodeAndOnlyFrom200Json() {
        // Both keys are present and "code" wins, so the code is 3 even though error_code is 0.
        assertEquals(3, CloudRst.makeJson(200, "{\"code\":3,\"error_code\":0}").code);
        CloudRst<JSONObject> byErrorCode = CloudRst.makeJson(200, "{\"error_code\":0,\"result\":{\"a\":1}}");
        assertTrue(byErrorCode.isSuccess());
        assertEquals(1, byErrorCode.result.optInt("a"));

        CloudRst<JSONObject> notOk = CloudRst.makeJson(500, "{\"code\":0,\"result\":{\"a\":1}}");
        // A non-200 status overrides a success code in the body and leaves result null, but the
        // status is still kept.
        assertEquals(SvrCode.UNKNOWN_ERR, notOk.code);
        assertNull(notOk.result);
        assertEquals(500, notOk.httpStatus);
        // A body that is not JSON at all.
        assertEquals(SvrCode.UNKNOWN_ERR, CloudRst.makeString(200, "code=0").code);
        // A null body also yields UNKNOWN_ERR instead of an exception.
        assertEquals(SvrCode.UNKNOWN_ERR, CloudRst.makeObj(200, null, TerminalClient.class).code);
        // JSON with a stray comma and trailing junk is rejected as a whole, not partly read.
        assertEquals(SvrCode.UNKNOWN_ERR, CloudRst.makeListObj(200, "{\"code\":0,}x", TerminalClient.class).code);
        assertEquals(SvrCode.UNKNOWN_ERR, CloudRst.makeJson(200, "{}").code);
    }

    @Test
    public void eachFactoryReadsItsResultTypeFromResultElseErrorInfoElseData() {
        assertEquals("s", CloudRst.makeString(200, "{\"code\":0,\"result\":\"s\"}").result);
        assertEquals(1, CloudRst.makeJson(200, "{\"code\":0,\"error_info\":{\"a\":1},\"data\":{\"a\":2}}").result.optInt("a"));
        // A null "result" counts as absent, and the string in "data" is parsed as JSON.
        assertEquals(2, CloudRst.makeJson(200, "{\"code\":0,\"result\":null,\"data\":\"{\\\"a\\\":2}\"}").result.optInt("a"));
        assertEquals("i", CloudRst.makeObj(200, "{\"code\":0,\"result\":{\"imei\":\"i\"}}", TerminalClient.class).result.imei);
        List<TerminalClient> list = CloudRst.makeListObj(200,
                "{\"code\":0,\"result\":[{\"imei\":\"a\"},{\"imei\":\"b\"}]}", TerminalClient.class).result;
        assertEquals(2, list.size());
        assertEquals("b", list.get(1).imei);

        // a result of the wrong type: makeObj and makeListObj reset the code
        CloudRst<TerminalClient> obj = CloudRst.makeObj(200, "{\"code\":0,\"result\":5}", TerminalClient.class);
        // The body's code 0 is replaced, so isSuccess turns false when the result cannot be mapped
        // to the class.
        assertFalse(obj.isSuccess());
        assertNull(obj.result);
        assertFalse(CloudRst.makeListObj(200, "{\"code\":0,\"result\":5}", TerminalClient.class).isSuccess());
    }
}
