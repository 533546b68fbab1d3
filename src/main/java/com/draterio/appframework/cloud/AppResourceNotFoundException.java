package com.draterio.appframework.cloud;

/**
 * Subtype of CloudException, so handlers catching CloudException also catch this one.
 */
public class AppResourceNotFoundException extends CloudException {

	/**
	 * Constructs a new {@code AppResourceNotFoundException} that includes the current stack trace.
	 */
	public AppResourceNotFoundException() {
	}
	
	/**
	 * Constructs a new {@code AppResourceNotFoundException} with the current stack trace and the specified
	 * detail message.
	 * 
	 * @param detailMessage
	 *            the detail message for this exception.
	 */
	public AppResourceNotFoundException(String detailMessage) {
		super(detailMessage);
	}
	
	/**
	 * Constructs a new {@code AppResourceNotFoundException} with the current stack trace, the specified 
	 * detail message and the specified cause.
	 * 
	 * @param detailMessage
	 *            the detail message for this exception.
	 * @param cause
	 *            the cause of this exception.
	 */
	public AppResourceNotFoundException(String detailMessage, Throwable cause) {
		// getCause returns the cause, but getInternalCause stays null with this form.
		super(detailMessage, cause);
	}
	
	/**
	 * Constructs a new {@code AppResourceNotFoundException} with the current stack trace, the specified 
	 * cause and a detail message of {@code (cause == null ? null : cause.toString())} (which 
	 * typically contains the class and detail message of {@code cause}).
	 * 
	 * @param cause
	 *            the cause of this exception.
	 */
	public AppResourceNotFoundException(Throwable cause) {
		// Only the cause-only form records the cause for getInternalCause.
		super(cause);
	}	

	/**
	 * Keep unchanged so serialized instances remain compatible.
	 */
	private static final long serialVersionUID = 8203218743511196937L;

}
