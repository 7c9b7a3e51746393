/*
 * Holds the integer result codes used across the transport layer: zero for success, negative
 * values for generic failure and unknown error, and codes from 4097 upward for download, upload,
 * HTTP, parsing and long-connection errors.
 */
package com.dalterex.libs.transport;

public class ErrCode {

    /**
     * 成功
     */
    public static final int COMN_OK = 0;
    /** 常规类错误码*/
    public static final int COMN_FAILED = -1;
    /** 未知错误*/
    public static final int UNKNOWN_ERR = -2;



    /******* 4kb    类型错误码*****************************************/

    public static final int AV_TCP_EXP = 4118;
    /**  文件尺寸错误*/
    public static final int DOWN_SIZE_INCORRECT     = 4097;
    /**  文件尺寸为空*/
    public static final int DOWN_SIZE_NULL          = 4098;
    /**  下载时间超时*/
    public static final int DOWN_SERVER_NO_RSP      = 4099;
    /** 下载中断*/
    public static final int DOWN_MANUAL_STOP        = 4100;

    /** json 解析错误 4115**/
    public static final int COMN_PHRASE_JSON_ERR    = 4115;
    /** xml 解析错误 4116*/
    public static final int COMN_PHRASE_XML_ERR     = 4116;
    /** 长连传输层错误, 断开*/
    public static final int TRANSPORT_LAYER_ERR     = 4117;

    /**
     * Codes in this block are not declared in numeric order (4112 and 4113 come after 4119), and
     * 4101 to 4111 are not declared here, so check the existing values before adding one.
     */
    public static final int AV_TCP_DISCONNECTED     = 4119;
    /**  http响应错误*/
    public static final int HTTP_RSP_ERR = 4114;
    /**  上传文件服务器错误*/
    public static final int UPLOAD_SERVER_ERR = 4112;
    /**  上传IO错误*/
    public static final int UPLOAD_IO_ERR = 4113;
    /**  Http 读取超时错误*/
    public static final int HTTP_RSP_TIMEOUT_ERR = 4120;

}
