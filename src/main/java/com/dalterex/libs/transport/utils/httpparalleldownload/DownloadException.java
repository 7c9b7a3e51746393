/*
 * Checked exception for download failures that can carry a numeric errCode along with the usual
 * message and cause; errCode stays 0 when a constructor without it is used.
 */
package com.dalterex.libs.transport.utils.httpparalleldownload;

public class DownloadException extends Exception 
{
	public int errCode;


	private static final long serialVersionUID = 1L;
	public DownloadException() 
	{
		super();
	}
	
	public DownloadException(int errCode)
	{
		this.errCode = errCode;
	}

	public DownloadException(int errCode, Throwable cause)
	{
		super(cause);
		this.errCode = errCode;
	}
	
	public DownloadException(String message, Throwable cause) 
	{
		super(message, cause);
	}

	public DownloadException(String detailMessage)
	{
		super(detailMessage);
	}

	public DownloadException(Throwable throwable) 
	{
		super(throwable);
	}

}
