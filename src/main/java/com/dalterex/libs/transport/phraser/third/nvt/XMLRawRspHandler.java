/*
 * Parses XML response bodies or files into a DOM held by an XmlRspMsg. Each handler creates one
 * DocumentBuilder, with DOCTYPE declarations disabled where the parser supports that. faultNo
 * reflects the HTTP status first and is replaced by the XML error code whenever parsing throws.
 */
package com.dalterex.libs.transport.phraser.third.nvt;

import android.text.TextUtils;

import com.dalterex.libs.comnutils.utils.IoUtils;
import com.dalterex.libs.comnutils.utils.VLog;
import com.dalterex.libs.transport.ErrCode;
import com.dalterex.libs.transport.model.RspMsg;
import com.dalterex.libs.transport.model.XmlRspMsg;
import com.dalterex.libs.transport.phraser.IRawRspPhraser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * <p>
 * 用途： XML类型字符串的请求结果转换器
 * </p>
 *
 */
public class XMLRawRspHandler implements IRawRspPhraser {
	public final static String TAG = "XMLRawRspHandler";
	private DocumentBuilder builder;
	/**
	 * 构造器
	 *
	 */
	public XMLRawRspHandler() {
		super();
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			// 禁止 DOCTYPE 声明，防止外部实体注入
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// 解析器不支持该特性
		}
		// If builder creation fails, builder stays null and every later parse throws inside its
		// try block, so both parse methods then report COMN_PHRASE_XML_ERR.
		try {
			builder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}

	}
	@Override
	public RspMsg phrase(String dataStr,int responseCode) {
		XmlRspMsg rspData = new XmlRspMsg();
		if (responseCode != 200) {
			VLog.e(TAG,"http getResponseCode():" + responseCode);
			rspData.faultNo = ErrCode.HTTP_RSP_ERR;
		}else {
			rspData.faultNo = 0;
		}
		rspData.dataStr = dataStr;
		// A non-200 body is still parsed; an empty body leaves rstDom unset and faultNo as set
		// from the status.
		if (!TextUtils.isEmpty(rspData.dataStr)) {
			ByteArrayInputStream byteArrayInputStream = null;
			try {
				byteArrayInputStream = new ByteArrayInputStream(
						rspData.dataStr.getBytes("utf8"));
				rspData.rstDom = builder.parse(byteArrayInputStream);
			} catch (Exception e) {
				rspData.faultNo = ErrCode.COMN_PHRASE_XML_ERR;
				VLog.e(TAG,e);
			} finally {
				IoUtils.closeSilently(byteArrayInputStream);
			}
		}
		return rspData;
	}

	/**
	 * 以文件的形式来获得response的数据
	 */
	public XmlRspMsg phraseFile(File resFile) {
		// faultNo becomes 0 only after the parse succeeds; a missing file or bad XML ends in the
		// catch with the XML error code.
		XmlRspMsg rspData = new XmlRspMsg(-1);
		FileInputStream fileInputStream =null;
		try {
			fileInputStream = new FileInputStream(resFile);
			rspData.rstDom = builder.parse(fileInputStream);
			rspData.faultNo = 0;
		} catch (Exception e) {
			rspData.faultNo = ErrCode.COMN_PHRASE_XML_ERR;
			VLog.e(TAG,e);
		} finally{
			IoUtils.closeSilently(fileInputStream);
		}
		return rspData;

	}
}
