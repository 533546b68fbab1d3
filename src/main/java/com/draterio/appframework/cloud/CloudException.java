package com.draterio.appframework.cloud;

/**
 * Exception thrown for Cloud specific errors.
 *
 */
public class CloudException extends Exception {

	/**
	 * Keep unchanged so serialized instances remain compatible.
	 */
	private static final long serialVersionUID = 3286603210129787085L;
	
	/**
	 * Set only by the cause-only constructor; the (message, cause) constructor leaves it null even
	 * though getCause returns the cause.
	 */
	private Throwable internalCause = null;
	
	/**
	 * Constructs a new {@code CloudException} that includes the current stack trace.
	 */
	public CloudException() {
	}
	
	/**
	 * Constructs a new {@code CloudException} with the current stack trace and the specified
	 * detail message.
	 * 
	 * @param detailMessage
	 *            the detail message for this exception.
	 */
	public CloudException(String detailMessage) {
		super(detailMessage);
	}
	
	/**
	 * Constructs a new {@code CloudException} with the current stack trace, the specified 
	 * detail message and the specified cause.
	 * 
	 * @param detailMessage
	 *            the detail message for this exception.
	 * @param cause
	 *            the cause of this exception.
	 */
	public CloudException(String detailMessage, Throwable cause) {
		super(detailMessage, cause);
	}
	
	/**
	 * Constructs a new {@code CloudException} with the current stack trace, the specified 
	 * cause and a detail message of {@code (cause == null ? null : cause.toString())} (which 
	 * typically contains the class and detail message of {@code cause}).
	 * 
	 * @param cause
	 *            the cause of this exception.
	 */
	public CloudException(Throwable cause) {
		super(cause);
		// No other constructor assigns this field.
		internalCause = cause;
	}
	
	/**
	 * Returns the cause given to the cause-only constructor.
	 * 
	 * @return internal cause, or null if none was set.
	 */
	public Throwable getInternalCause() {
		return internalCause; 
	}
}
