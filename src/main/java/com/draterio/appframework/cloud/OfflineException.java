package com.draterio.appframework.cloud;

/**
 * Final, so a catch for OfflineException never matches a subclass.
 */
public final class OfflineException extends CloudException {

	/**
	 * Constructs a new {@code OfflineException} that includes the current stack trace.
	 */
	public OfflineException() {
		// Unlike the sibling exceptions, the no-argument form carries the message "Offline" rather
		// than null.
		super("Offline");
	}
	
	/**
	 * Constructs a new {@code OfflineException} with the current stack trace and the specified
	 * detail message.
	 * 
	 * @param detailMessage
	 *            the detail message for this exception.
	 */
	public OfflineException(String detailMessage) {
		super(detailMessage);
	}
	
	/**
	 * Constructs a new {@code OfflineException} with the current stack trace, the specified 
	 * detail message and the specified cause.
	 * 
	 * @param detailMessage
	 *            the detail message for this exception.
	 * @param cause
	 *            the cause of this exception.
	 */
	public OfflineException(String detailMessage, Throwable cause) {
		super(detailMessage, cause);
	}
	
	/**
	 * Constructs a new {@code OfflineException} with the current stack trace, the specified 
	 * cause and a detail message of {@code (cause == null ? null : cause.toString())} (which 
	 * typically contains the class and detail message of {@code cause}).
	 * 
	 * @param cause
	 *            the cause of this exception.
	 */
	public OfflineException(Throwable cause) {
		// Only this form records the cause for getInternalCause.
		super(cause);
	}	

	/**
	 * Keep unchanged so serialized instances remain compatible.
	 */
	private static final long serialVersionUID = 561619702238428179L;
}
