package com.draterio.appframework.cloud;

/**
 * Thrown when the cloud refuses the caller's credentials. The token of the account is then
 * invalidated, except for a timed-out session, which is retried.
 */
public class UnauthorizedException extends CloudException {

	public UnauthorizedException() {
		super();
	}

	public UnauthorizedException(String detailMessage) {
		super(detailMessage);
	}

	public UnauthorizedException(String detailMessage, Throwable cause) {
		super(detailMessage, cause);
	}

	public UnauthorizedException(Throwable cause) {
		super(cause);
	}

	private static final long serialVersionUID = -3906271540364728611L;
}
