/*
 * Checked exception for a transport that cannot be set up; HttpTransport.init throws it when the
 * ConnInfo it is given is not an HttpConnInfo, null included.
 */
package com.dalterex.libs.transport.exception;

public class TransportUnInitiallizedException extends Exception {
	private static final long serialVersionUID = 6138716978242459227L;

	public TransportUnInitiallizedException() {
		super();
	}

	public TransportUnInitiallizedException(String detailMessage,
			Throwable throwable) {
		super(detailMessage, throwable);
	}

	public TransportUnInitiallizedException(String detailMessage) {
		super(detailMessage);
	}

	public TransportUnInitiallizedException(Throwable throwable) {
		super(throwable);
	}
	

}
