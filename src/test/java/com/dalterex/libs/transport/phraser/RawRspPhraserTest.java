/*
 * Feeds fixed reply bodies and HTTP status codes to each device type's raw-reply parser, then
 * checks the fault number and parsed data it returns. The parsers run alone, with no network
 * involved. In every handler tested, a status other than 200 gives 4114. A null body with status
 * -1 gives 4120 in each handler tried with it. Content that cannot be parsed gives each format its
 * own code, such as 4115, 4116 or -1.
 */
package com.dalterex.libs.transport.phraser;

import android.app.Application;

import com.dalterex.libs.transport.model.JsonRspMsg;
import com.dalterex.libs.transport.model.RspMsg;
import com.dalterex.libs.transport.model.XmlRspMsg;
import com.dalterex.libs.transport.phraser.third.allwin.AllWinRawRspHandler;
import com.dalterex.libs.transport.phraser.third.hisilicon.HisiRawRspHandler;
import com.dalterex.libs.transport.phraser.third.mstar.MSTARRawResHandler;
import com.dalterex.libs.transport.phraser.third.nello.NelloRawRspHandler;
import com.dalterex.libs.transport.phraser.third.nvt.XMLRawRspHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The fault number each device API type's parser gives a reply. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RawRspPhraserTest {
    /**
     * A minimal document whose Status is 0, reused by the XML and MSTAR cases.
     */
    private static final String XML = "<?xml version=\"1.0\"?><Function><Status>0</Status></Function>";

    @Test
    public void xxxJsonRepliesTakeTheDeviceErrcode() {
        XXXRawRspHandler xxx = new XXXRawRspHandler();
        // errcode becomes faultNo, and the data object becomes jsonRstData.
        JsonRspMsg ok = (JsonRspMsg) xxx.phrase("{\"errcode\":0,\"data\":{\"battery\":80}}", 200);
        assertEquals(0, ok.faultNo);
        assertEquals(80, ok.jsonRstData.optInt("battery"));
        assertEquals(12, xxx.phrase("{\"errcode\":12}", 200).faultNo);
        // Any status other than 200 gives 4114 whatever the body, even an empty one.
        assertEquals(4114, xxx.phrase("", 404).faultNo);
        assertEquals(4114, xxx.phrase("{\"msg\":\"busy\"}", 503).faultNo);
        assertEquals(4115, xxx.phrase("not json", 200).faultNo);
        // Valid JSON still fails with 4115 when data is a string rather than an object.
        assertEquals(4115, xxx.phrase("{\"errcode\":0,\"data\":\"text\"}", 200).faultNo);
    }

    @Test
    public void nvtXmlRepliesAreParsedEvenOnErrorCodes() {
        XMLRawRspHandler nvt = new XMLRawRspHandler();
        XmlRspMsg ok = (XmlRspMsg) nvt.phrase(XML, 200);
        assertEquals(0, ok.faultNo);
        assertEquals("0", ok.rstDom.getElementsByTagName("Status").item(0).getTextContent());
        // On 500 the document is still parsed into rstDom, while faultNo carries 4114.
        XmlRspMsg error = (XmlRspMsg) nvt.phrase(XML, 500);
        assertEquals(4114, error.faultNo);
        assertNotNull(error.rstDom);
        assertEquals(4116, nvt.phrase("<Function><Status>", 200).faultNo);
        assertEquals(4116, nvt.phraseFile(new File("no-such-reply.xml")).faultNo);
        // A document that declares an external entity gives 4116, the same code as truncated XML
        // and a missing file.
        assertEquals(4116, nvt.phrase("<!DOCTYPE x [<!ENTITY e SYSTEM \"file:///etc/hostname\">]><x>&e;</x>", 200).faultNo);
    }

    @Test
    public void mstarKeyValueRepliesStartWithTheirResult() {
        MSTARRawResHandler mstar = new MSTARRawResHandler();
        // The first line is the result. Later key=value lines are trimmed on both sides with
        // lowercased keys, and a line with an empty key is skipped, so 'Name = cam' gives
        // name=cam.
        RspMsg ok = mstar.phrase("0\nMode=1\n=skipped\nName = cam\n", 200);
        assertEquals(0, ok.faultNo);
        Map<String, String> expected = new HashMap<>();
        expected.put("mode", "1");
        expected.put("name", "cam");
        assertEquals(expected, ok.dataMap);
        // A nonzero result becomes faultNo, and the lines after it are not put into dataMap.
        RspMsg refused = mstar.phrase("705\nMode=1", 200);
        assertEquals(705, refused.faultNo);
        assertEquals(Collections.emptyMap(), refused.dataMap);
        assertEquals(-1, mstar.phrase("", 200).faultNo);
        assertEquals(4114, mstar.phrase("0\nMode=1", 404).faultNo);
        // A body that is XML comes back as an XmlRspMsg instead of a key-value result.
        assertTrue(mstar.phrase(XML, 200) instanceof XmlRspMsg);
    }

    @Test
    public void hisiliconVarRepliesAndFunctionResults() {
        HisiRawRspHandler hisi = new HisiRawRspHandler();
        // Each complete var name="value"; line is kept. The last line lacks its semicolon and is
        // left out of dataMap.
        RspMsg ok = hisi.phrase("var a=\"1\";\r\nvar b=\"x y\";\r\nvar broken=\"3\"", 200);
        assertEquals(0, ok.faultNo);
        Map<String, String> expected = new HashMap<>();
        expected.put("a", "1");
        expected.put("b", "x y");
        assertEquals(expected, ok.dataMap);
        // The quoted value of SvrFuncResult becomes faultNo. Without a value, as on the next line,
        // the fault is -1.
        assertEquals(-2222, hisi.phrase("SvrFuncResult=\"-2222\";\r\n", 200).faultNo);
        assertEquals(-1, hisi.phrase("SvrFuncResult", 200).faultNo);
        assertEquals(4120, hisi.phrase(null, -1).faultNo);
        assertEquals(4114, hisi.phrase("", 500).faultNo);
    }

    @Test
    public void nelloAndAllWinJsonRepliesShareTheirFaults() {
        // Both JSON handlers must give identical results, so one loop checks them both.
        for (IRawRspPhraser json : new IRawRspPhraser[]{new NelloRawRspHandler(), new AllWinRawRspHandler()}) {
            JsonRspMsg ok = (JsonRspMsg) json.phrase("{\"value\":5}", 200);
            assertEquals(0, ok.faultNo);
            assertEquals(5, ok.jsonRstData.optInt("value"));
            assertEquals(4114, json.phrase("<html>", 200).faultNo);
            assertEquals(4114, json.phrase("", 503).faultNo);
            // The message's toString includes its fault number.
            assertTrue(json.phrase("<html>", 200).toString().contains("4114"));
            assertEquals(4120, json.phrase(null, -1).faultNo);
        }
    }
}
