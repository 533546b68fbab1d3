package com.draterio.appframework.cloud;

/**
 * Exception indication that there are something wrong with the application configuration.
 *
 */
public class AppConfigException extends CloudException {

	/**
	 * Constructs a new {@code AppConfigException} that includes the current stack trace.
	 */
	public AppConfigException() {
	}
	
	/**
	 * Constructs a new {@code AppConfigException} with the current stack trace and the specified
	 * detail message.
	 * 
	 * @param detailMessage
	 *            the detail message for this exception.
	 */
	public AppConfigException(String detailMessage) {
		// Reaches CloudException(String); no cause is set, so getCause and getInternalCause both
		// return null.
		super(detailMessage);
	}
	
	/**
	 * Constructs a new {@code AppConfigException} with the current stack trace, the specified 
	 * detail message and the specified cause.
	 * 
	 * @param detailMessage
	 *            the detail message for this exception.
	 * @param cause
	 *            the cause of this exception.
	 */
	public AppConfigException(String detailMessage, Throwable cause) {
		super(detailMessage, cause);
	}
	
	/**
	 * Constructs a new {@code AppConfigException} with the current stack trace, the specified 
	 * cause and a detail message of {@code (cause == null ? null : cause.toString())} (which 
	 * typically contains the class and detail message of {@code cause}).
	 * 
	 * @param cause
	 *            the cause of this exception.
	 */
	public AppConfigException(Throwable cause) {
		// Goes through CloudException(Throwable), so getInternalCause returns this cause; the
		// (message, cause) constructor leaves it null.
		super(cause);
	}	

	/**
	 * Keep this value fixed so serialized instances stay readable across builds.
	 */
	private static final long serialVersionUID = 7081202963570368717L;
}
