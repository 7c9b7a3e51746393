/*
 * Synchronous HTTP GET client that parses XML replies into an XmlRspMsg. The HTTP status sets a
 * first fault number, then the DOM's Cmd and Status elements override it. The DocumentBuilder is
 * made once in the constructor and reused for every reply; it refuses DOCTYPE declarations when
 * the parser supports that feature. Because get is synchronized, the builder, which is not
 * thread-safe, also serves only one caller at a time.
 */
package com.dalterex.libs.transport.impl.http;

import android.text.TextUtils;

import com.loopj.android.http.SyncHttpClient;
import com.dalterex.libs.comnutils.utils.IoUtils;
import com.dalterex.libs.comnutils.utils.VLog;
import com.dalterex.libs.transport.ErrCode;
import com.dalterex.libs.transport.model.RspMsg;
import com.dalterex.libs.transport.model.XmlRspMsg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.NodeList;

public class XmlSyncHttpClient extends SyncHttpClient {
    private final static String TAG = "VSynsHttpClient";
    private DocumentBuilder builder;

    public XmlSyncHttpClient() {
        DocumentBuilderFactory builderFactory = DocumentBuilderFactory
                .newInstance();
        // Refuse DOCTYPE declarations so responses cannot pull in external entities
        try {
            builderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // Fallback when the feature is not supported: only entity-reference expansion is
            // turned off.
            builderFactory.setExpandEntityReferences(false);
        }
        // 获取DocumentBuilder对象
        try {
            // If this fails, builder stays null, and each later parse throws inside get, so
            // non-empty replies come back with COMN_PHRASE_XML_ERR.
            builder = builderFactory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
    }

    public synchronized RspMsg get(String cmd, String params) {
        get(null, cmd, responseHandler);
        XmlRspMsg rspMsg = new XmlRspMsg();
        int code = getResponseCode();
        // A non-200 code gives HTTP_RSP_ERR, but a non-empty body overwrites faultNo below, so the
        // HTTP error survives only when the body is empty.
        if(code != 200){
            VLog.e(TAG,"http getResponseCode():"+code);
            rspMsg.faultNo = ErrCode.HTTP_RSP_ERR;
        }else{
            rspMsg.faultNo = 0;
        }

        rspMsg.dataStr = result;
        if (!TextUtils.isEmpty(rspMsg.dataStr)) {
            InputStream is = null;
            try {
                is = new ByteArrayInputStream(rspMsg.dataStr.getBytes("utf8"));

                rspMsg.rstDom = this.builder.parse(is);
                NodeList nodes = rspMsg.rstDom.getElementsByTagName("Cmd");
                // A Cmd of "3012" always counts as success, and its Status text replaces dataStr;
                // for example <Cmd>3012</Cmd><Status>1.0</Status> gives faultNo 0 and dataStr
                // "1.0".
                if ((nodes.getLength() > 0) && (nodes.item(0).getTextContent().equals("3012"))) {
                    rspMsg.faultNo = 0;
                    nodes = rspMsg.rstDom.getElementsByTagName("Status");
                    if (nodes.getLength() > 0) {
                        rspMsg.dataStr = nodes.item(0).getTextContent();
                    }
                } else {
                    nodes = rspMsg.rstDom.getElementsByTagName("Status");
                    if (nodes.getLength() > 0) {
                        // Status "-1" gives faultNo -1; a Status that is not a number throws, and
                        // the catch sets COMN_PHRASE_XML_ERR.
                        rspMsg.faultNo = Integer.valueOf(nodes.item(0).getTextContent());
                    } else {
                        rspMsg.faultNo = 0;
                    }
                }
            } catch (Exception e) {
                rspMsg.faultNo = ErrCode.COMN_PHRASE_XML_ERR;
                VLog.e(TAG, e);
            } finally {
                IoUtils.closeSilently(is);
            }
        }
        return rspMsg;
    }

    /**
     * Copies the stream into memory in 1024-byte reads until read returns -1, then decodes the
     * bytes as UTF-8; the stream is left open for the caller to close.
     */
    public static String InputStreamTOString(InputStream in, String encoding) throws Exception {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] data = new byte[1024];
        int count = -1;
        while ((count = in.read(data, 0, 1024)) != -1) {
            outStream.write(data, 0, count);
        }

        return new String(outStream.toByteArray(), "utf8");
    }

    @Override
    public String onRequestFailed(Throwable error, String content) {
        return null;
    }

}
