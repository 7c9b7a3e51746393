/*
 * Record of one block's download: the file URL, block number and downloaded size, all held as
 * strings.
 */
package com.dalterex.libs.transport.utils.httpparalleldownload;

public class DownInfo {
	/**
	 * 文件地址
	 */
	public String remoteUrl;
	/**
	 * 文件的块编号
	 */
	public String blockId;
	/**
	 * 块已下载大小
	 */
	public String blockDownSize;
}
