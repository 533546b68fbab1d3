/*
 * CloudResource carrying two public string fields, shortName and certificate.
 */
package com.draterio.appframework.cloud;

public class CustomerResource extends CloudResource {

	public String shortName;
	public String certificate;
	
}
