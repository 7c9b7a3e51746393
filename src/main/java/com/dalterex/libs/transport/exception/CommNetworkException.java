/*
 * Checked exception whose public errorInfo can carry any detail object; the no-argument
 * constructor leaves it null.
 */
package com.dalterex.libs.transport.exception;

/**
 * 通信底层异常
 *
 */
public class CommNetworkException extends Exception{

	public Object errorInfo;
	
	public CommNetworkException() {
		super();
	}
	
	public CommNetworkException(Object errorInfo) {
		super();
		this.errorInfo = errorInfo;
	}
}
