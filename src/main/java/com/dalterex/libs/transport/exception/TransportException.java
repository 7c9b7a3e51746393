/*
 * Checked transport-layer exception with a numeric errCode beside the usual message and cause;
 * HttpTransport wraps download IOExceptions and upload TransportExceptions in it before passing
 * them to listeners.
 */
package com.dalterex.libs.transport.exception;

public class TransportException extends Exception {
	private static final long serialVersionUID = -705862112838879623L;
	/**
	 * Set only by the constructors that take a code; every other constructor leaves it 0.
	 */
	public int errCode;
	public TransportException() {
		super();
		errCode = 0;
	}

	public TransportException(int code) {
		super();
		this.errCode = code;
	}
	
	public TransportException(int code,Throwable throwable){
		super(throwable);
		this.errCode = code;
	}
	
	public TransportException(String detailMessage) {
		super(detailMessage);
		errCode = 0;
	}
	
	public TransportException(String detailMessage,int code) {
		super(detailMessage);
		this.errCode = code;
	}
	
	public TransportException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
		errCode = 0;
	}

	/**
	 * Wrapping another TransportException this way gives errCode 0; the inner code stays reachable
	 * through getCause.
	 */
	public TransportException(Throwable throwable) {
		super(throwable);
		errCode = 0;
	}
	

}
