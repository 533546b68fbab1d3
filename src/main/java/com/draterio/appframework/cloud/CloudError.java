package com.draterio.appframework.cloud;

import java.util.Date;

/**
 * Error information returned by the cloud for a resource.
 *
 */
public class CloudError {
	
	/**
	 * Read through GsonParser with UPPER_CAMEL_CASE naming, these fields take the keys Message,
	 * Status, Source, InvocationTime and InvocationUser.
	 */
	private String message;
	private String status;
	private String source;
	private Date invocationTime;
	private String invocationUser;
	
	// prevent any direct instantiations from the outside
	private CloudError() { }
	
	public String getErrorSource() {
		return source;
	}
	
	public String getErrorText() {
		return message;
	}
	
	public String getInvocationUser() {
		return invocationUser;
	}
	
	public Date getInvocationTime() {
		return invocationTime;
	}
	
	public String getStatus() {
		return status;
	}
}
