/*
 * Base resource record; hasError reports whether a cloud error is attached.
 */
package com.draterio.appframework.cloud;

public class CloudResource {
	
	private CloudError cloudError;
	
	public boolean hasError() {
		return (cloudError != null);
	}
	
	public CloudError getError() {
		return cloudError;
	}
}
