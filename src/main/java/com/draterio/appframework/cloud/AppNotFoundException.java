package com.draterio.appframework.cloud;

/**
 * Exception indication that requested application cannot be found.
 *
 */
public class AppNotFoundException extends CloudException {

	/**
	 * Constructs a new {@code AppNotFoundException} that includes the current stack trace.
	 */
	public AppNotFoundException() {
	}
	
	/**
	 * Constructs a new {@code AppNotFoundException} with the current stack trace and the specified
	 * detail message.
	 * 
	 * @param detailMessage
	 *            the detail message for this exception.
	 */
	public AppNotFoundException(String detailMessage) {
		// Message only; getInternalCause returns null.
		super(detailMessage);
	}
	
	/**
	 * Constructs a new {@code AppNotFoundException} with the current stack trace, the specified 
	 * detail message and the specified cause.
	 * 
	 * @param detailMessage
	 *            the detail message for this exception.
	 * @param cause
	 *            the cause of this exception.
	 */
	public AppNotFoundException(String detailMessage, Throwable cause) {
		// getCause returns the cause here, but getInternalCause stays null.
		super(detailMessage, cause);
	}
	
	/**
	 * Constructs a new {@code AppNotFoundException} with the current stack trace, the specified 
	 * cause and a detail message of {@code (cause == null ? null : cause.toString())} (which 
	 * typically contains the class and detail message of {@code cause}).
	 * 
	 * @param cause
	 *            the cause of this exception.
	 */
	public AppNotFoundException(Throwable cause) {
		// Only this form records the cause for getInternalCause.
		super(cause);
	}	

	/**
	 * Keep unchanged so serialized instances remain compatible.
	 */
	private static final long serialVersionUID = 6304161265131294456L;
}
