/*
 * Uploads one file as a single multipart/form-data part over a fixed-length POST, reporting start,
 * cumulative bytes and the outcome to an optional listener. The five-argument startUpload does the
 * work. The shorter overloads split a URL path into its directory URL and its last segment, using
 * the segment as the uploaded filename. Invalid arguments throw TransportException, and any other
 * failure returns false after onUpError.
 */
package com.dalterex.libs.transport.utils;

import android.text.TextUtils;

import com.dalterex.libs.comnutils.utils.FileUtils;
import com.dalterex.libs.comnutils.utils.IoUtils;
import com.dalterex.libs.comnutils.utils.VLog;
import com.dalterex.libs.transport.ErrCode;
import com.dalterex.libs.transport.exception.TransportException;
import com.dalterex.libs.transport.listener.UploadProgressListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

/**
 * <p>
 * 用途： 文件上传处理器
 * </p>
 *
 */
public class HttpFileUploader {
	private final static String TAG = "FileUploader";
	public final static int DEFAULT_HTTP_CONNECT_TIMEOUT = 30 * 1000; // milliseconds
	public final static int DEFAULT_HTTP_READ_TIMEOUT = 30 * 1000; // milliseconds
	/**
	 * 单次上传数据量
	 */
	public int singleUploadSize = 512*1024;

	 /** 编码格式 */
	private static final String CHARSET = "utf-8"; //设置编码
	/**
	 * 向服务器上传文件
	 *
	 * @param url
	 *            上传地址
	 * @param fieldName
	 *            上传的文本key值
	 * @param filename
	 *            文件名称
	 * @param file
	 *            要上传的文件
	 * @throws TransportException
	 */
	public boolean startUpload(String url, String fieldName,String filename, File file,UploadProgressListener listener)throws TransportException {
		BufferedReader reader = null;
		FileInputStream input = null;
		OutputStream output = null;
		StringBuffer textSb = null;
		StringBuffer endSb = null;
		// 边界标识 随机生成
		String BOUNDARY = UUID.randomUUID().toString();
		String PREFIX = "--", LINE_END = "\r\n";
		String CONTENT_TYPE = "multipart/form-data"; // 内容类型
		if (fieldName == null) {
			fieldName="*";
		}
		// Validation runs before any connection opens, so bad arguments throw instead of reaching
		// the catch below.
		if (TextUtils.isEmpty(url) || file == null || !file.exists() || TextUtils.isEmpty(filename)) {
			throw new TransportException("param invalid.");
		}
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST"); // 请求方式
			conn.setDoOutput(true);
			conn.setUseCaches(false); // 不允许使用缓存

			conn.setRequestProperty("Charset", CHARSET);//设置编码
			// set to not close link
			conn.setRequestProperty("connection", "keep-alive");
			conn.setRequestProperty("Content-Type", CONTENT_TYPE
					+ ";boundary=" + BOUNDARY);
			conn.setRequestProperty("Accept-Encoding", "gzip, deflate");

			conn.setConnectTimeout(DEFAULT_HTTP_CONNECT_TIMEOUT);
			conn.setReadTimeout(DEFAULT_HTTP_READ_TIMEOUT);
			textSb = new StringBuffer();
			// 构造 文件参数
			textSb.append(PREFIX).append(BOUNDARY).append(LINE_END);
			textSb.append("Content-Disposition: form-data; name=\""+fieldName+"\"" + "; filename=\"" + filename + "\"" + LINE_END);
			textSb.append("Content-Type: application/octet-stream" + LINE_END);
			textSb.append(LINE_END);
			endSb = new StringBuffer();
			endSb.append(LINE_END);
			// 结尾 每次循环都要把结尾写到后面
			endSb.append(PREFIX + BOUNDARY + PREFIX + LINE_END);
			// The header and trailer count in bytes as written, so a field name or filename may
			// hold any character. The file must keep its size until the copy ends.
			byte[] textBytes = textSb.toString().getBytes(CHARSET);
			byte[] endBytes = endSb.toString().getBytes(CHARSET);
			// The declared length must equal the bytes written exactly; e.g. a 150-byte header, a
			// 1000-byte file and a 42-byte trailer declare 1192.
			conn.setFixedLengthStreamingMode(textBytes.length + file.length() + endBytes.length);
			conn.connect();
			// 准备开始写出数据
			output = conn.getOutputStream();
			output.write(textBytes);

			// 准备读取数据
			long uploadSize = 0; // cur 已经上传缓存数据
			int size = 0;
			input = new FileInputStream(file);
			if (listener != null ) {
				listener.onStart(file.length());
			}
			byte[] buffer = new byte[singleUploadSize];
			// uploadSize is cumulative, so for a 1 MiB file the listener gets totals such as
			// 524288 and then 1048576, not per-chunk sizes.
			while ((size = input.read(buffer)) != -1) {
				uploadSize += size;
				output.write(buffer, 0, size);
				output.flush();
				if (listener != null) {
					listener.onUploadSize(uploadSize);
				}
			}
			// 写入分隔符
			output.write(endBytes);
			// The closing boundary completes the body, and the output is closed before the
			// response is read.
			output.flush();
			IoUtils.closeSilently(output);
			IoUtils.closeSilently(input);

			// The response is read only when a listener exists; without one the method returns
			// true once the body is written, without checking the status.
			if (listener != null) {

				int responseCode = conn.getResponseCode();
				StringBuilder stringBuilder = new StringBuilder();
				// getInputStream throws for status 400 and above, so those responses reach the
				// catch and report UPLOAD_IO_ERR; the UPLOAD_SERVER_ERR branch covers other codes
				// such as 204. The body is decoded with the platform default charset.
				reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String line = null;
				while ((line = reader.readLine()) != null) {// 循环读取Response
					stringBuilder.append(line).append('\n');
				}
				IoUtils.closeSilently(reader);
				VLog.v(TAG,"upload response code:" + responseCode + ",rsp body:" + stringBuilder); 
				
				// 一般返回200/201表示上传成功 其他表示上传失败
				if (HttpURLConnection.HTTP_OK == responseCode || HttpURLConnection.HTTP_CREATED == responseCode) {
					listener.onFinish(file.getCanonicalPath(),stringBuilder.toString());
				} else {
					listener.onUpError( new TransportException("conn.getResponseCode()" + conn.getResponseCode(),ErrCode.UPLOAD_SERVER_ERR));
				}
			}
			return true;
		} catch (Exception e) {
			if (listener != null) {
				listener.onUpError(new TransportException(ErrCode.UPLOAD_IO_ERR, e));
			}
			VLog.e(TAG,"file upload exception: "+e);
			return false;
		} finally {
			// These repeat the closes above so that streams opened before an exception are still
			// released.
			IoUtils.closeSilently(output);
			IoUtils.closeSilently(input);
			IoUtils.closeSilently(reader);

		}

	}
	/**
	 * 向服务器上传文件
	 *
	 * @param urlPath
	 *            提交url path（含文件名称）
	 * @param path
	 *            文件路径
	 * @throws TransportException
	 */
	public boolean startUpload(String urlPath, File path,UploadProgressListener listener)throws TransportException {
		// Takes the upload URL without its last path segment and uses that segment as the
		// filename, with a null field name that becomes "*".
		return startUpload(FileUtils.getFileUrlNoName(urlPath), null
				, FileUtils.getFileName(urlPath), path, listener);
	}

	/**
	 * 向服务器上传文件
	 *
	 * @param urlPath
	 *            提交url path
	 * @param fieldName
	 *            文件的Key
	 * @param path
	 *            文件路径
	 * @throws TransportException
	 */
	public boolean startUpload(String urlPath, String fieldName,File path,UploadProgressListener listener)throws TransportException {
		// Same split as the overload above, but the caller names the form field.
		return startUpload(FileUtils.getFileUrlNoName(urlPath), fieldName
				, FileUtils.getFileName(urlPath), path, listener);
	}
}
