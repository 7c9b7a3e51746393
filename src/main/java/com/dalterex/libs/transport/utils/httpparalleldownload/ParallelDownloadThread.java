/*
 * Downloads one block of a file on its own thread. It asks the server for the block's byte range,
 * writes the bytes at the block's position in the save file, and reports each chunk to the
 * ParallelDownloader through update and append. threadId is 1-based and selects the block, so
 * block n starts at byte blockSize*(n-1). stopDownload sets a flag that run checks before
 * connecting, before opening the file and before each read. run ends with isFinished, isStopped or
 * isErred set, and isAlreadyRunOut shows that run has completed its cleanup.
 */
package com.dalterex.libs.transport.utils.httpparalleldownload;

import com.dalterex.libs.comnutils.utils.IoUtils;
import com.dalterex.libs.comnutils.utils.VLog;
import com.dalterex.libs.comnutils.utils.VThreadUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class ParallelDownloadThread extends Thread
{
    private static final String TAG = "ParallelDownloadThread";

	/** 下载文件的URL地址*/
    private URL downUrl;
    /** 下载文件保存的路径*/
    private File saveFile;
    
    /**
     * @uml.property  name="threadId" defaultValue="-1"
     */
    private int threadId = -1;
    /**
     * @uml.property  name="isFinished" defaultValue="false"
     */
    private volatile boolean isFinished = false;
    /**
     * @uml.property  name="isStopped" defaultValue="false"
     */
    public volatile boolean isStopped = false;
    /**
     * @uml.property  name="isErred" defaultValue="false"
     */
    public volatile boolean isErred = false;
    /**
     * @uml.property  name="isSetStop" defaultValue="false"
     */
    private volatile boolean isSetStop = false;
	public volatile boolean isAlreadyRunOut = false;
    // 下载进度
    private long downedLength;

    /**
     * Receives this block's progress after each chunk is written.
     */
    private ParallelDownloader downloader;
    private long blockSize;
    private long totalFileSize = 0;

	/**
	 * downedLength is the number of this block's bytes already saved, so a resumed block starts
	 * that many bytes in.
	 */
	public ParallelDownloadThread(ParallelDownloader downloader, URL downUrl, 
			File saveFile, long blockSize, long downedLength, 
			int threadId, long totalFileSize) 
	{
        this.downUrl = downUrl;
        this.saveFile = saveFile;
        this.blockSize = blockSize;
        this.downloader = downloader;
        this.threadId = threadId;
        this.downedLength = downedLength;
        this.totalFileSize = totalFileSize;
    }

    @Override
    public void run() 
    {
		// A block that is already complete requests nothing and leaves every flag unchanged;
		// isFinish still reports true through the length check.
		if(downedLength < blockLength()) 
		{ //未下载完成
            RandomAccessFile threadFile = null;
            InputStream inStream = null;
            HttpURLConnection http = null;
            try 
            {
	           	if(isSetStop)
	           	{
	           		isStopped = true;
	           		return;
	           	}
	            
	            // 打开URL连接
	            http = (HttpURLConnection) downUrl.openConnection();
	            
	            // 设置连接超时时间及读取超时时间
	            http.setConnectTimeout(ParallelDownloader.DEFAULT_HTTP_CONNECT_TIMEOUT);
	            http.setReadTimeout(ParallelDownloader.DEFAULT_HTTP_READ_TIMEOUT);
	            
	            // 设置获取实体内容的方法
	            http.setRequestMethod("GET");
	            
	            // 设置请求属性
	            http.setRequestProperty("Accept", "*/*");
	            http.setRequestProperty("Referer", downUrl.toString());
	            http.setRequestProperty("Charset", "UTF-8");

	            // With a blockSize of 1000, threadId 3, downedLength 200 and a totalFileSize of
	            // 2500, startPos is 2200 and endPos is 2999, which is then clamped to 2499.
	            long startPos = blockSize * (threadId - 1) + downedLength;
	            long endPos = blockSize * threadId -1;
	            if(endPos >= totalFileSize)
	            {
	            	endPos = totalFileSize - 1;
	            }

	            //设置获取实体数据的范围
	            http.setRequestProperty("Range",
	            		"bytes=" + startPos + "-" + endPos);

	            http.setRequestProperty("User-Agent", 
	            	"Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 5.2; Trident/4.0; .NET CLR 1.1.4322; .NET CLR 2.0.50727; .NET CLR 3.0.04506.30; .NET CLR 3.0.4506.2152; .NET CLR 3.5.30729)");
	                    
	            http.setRequestProperty("Connection", "Keep-Alive");
	            
	            inStream = http.getInputStream();
	            // A server that ignores the range answers 200 with the file from its first byte,
	            // which is this block's data only when the whole file was asked for.
	            if(http.getResponseCode() != HttpURLConnection.HTTP_PARTIAL
	            		&& (startPos > 0 || endPos < totalFileSize - 1))
	            {
	            	// Throwing sends this case to the catch, where it counts as an error unless a
	            	// stop was requested.
	            	throw new IOException("range not served, response code " + http.getResponseCode());
	            }
	            byte[] buffer = new byte[1024];
	            int readCount = 0;

	            VLog.v(TAG, "Thread " + this.threadId + " start download from position "+ startPos
	            		+ ",end:" + endPos);

                if(isSetStop) {
                    isStopped = true;
                    return;
                }

	            // Mode rw creates the file if it is absent; each thread opens its own handle and
	            // seeks, so each block writes its own region of the same file.
	            threadFile = new RandomAccessFile(this.saveFile, "rw");
                threadFile.seek(startPos);

                // The stop flag is checked before each read of up to 1024 bytes, so a stop takes
                // effect only after the current chunk has been written and reported.
                while (!isSetStop && (readCount = inStream.read(buffer, 0, 1024)) != -1) {
                    threadFile.write(buffer, 0, readCount);
                    downedLength += readCount;
                    this.downloader.update(this.threadId,
                            downedLength);
                    this.downloader.append(readCount);
                }
                if(isSetStop)
                {
                    isStopped = true;
                }
                else
                {
                	isFinished = true;
                }
            }
            catch (Exception e) {
                if(isSetStop)
                {
                    isStopped = true;
                }
                else
                {
                	isErred = true;
                }
                // Setting -1 makes getDownLength report the failure and keeps isFinish false.
                downedLength = -1;
                VLog.e(TAG, e);
            }
            finally 
            {
	           	if(null != http)
	           	{
	           		http.disconnect();
	           	}
			    if(null != inStream)
			    {
                    IoUtils.closeSilently(inStream);
			    }
		    	if(null != threadFile)
		    	{
                    IoUtils.closeSilently(threadFile);
		    	}

				// isAlreadyRunOut is set only after cleanup and the pause. A stop requested before
				// it was set finds it false, so the stop is taken here.
				VThreadUtil.sleep(100);
				this.isAlreadyRunOut = true;
				if(isSetStop && !isFinish())
				{
					this.isStopped = true;
				}
			}
        }
	}

	/**
	 * If run has already finished its cleanup, it will not check the flag again, so an unfinished
	 * block is marked stopped here instead.
	 */
	public void stopDownload()
	{
		this.isSetStop = true;
		if(isAlreadyRunOut)
		{
			if(!isFinish())
			{
				this.isStopped = true;
			}
		}
		interrupt();
	}

	public boolean isFinish()
	{
		// True when the read loop reached the end of the stream without a stop, or when the
		// block's byte count has been reached; after an error downedLength is -1, so this stays
		// false.
		return isFinished || downedLength >= blockLength();
	}

	/** The block's own length: the last block ends at the file's end. */
	private long blockLength()
	{
		// With a blockSize of 1000 and a totalFileSize of 2500, blocks 1 and 2 are 1000 bytes each
		// and block 3 is 500 bytes.
		return Math.min(blockSize, totalFileSize - blockSize * (threadId - 1));
	}

	public long getDownLength()
	{
		return downedLength;
	}
}
