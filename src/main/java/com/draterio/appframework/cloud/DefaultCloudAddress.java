/*
 * Fixed back-end base URLs and a default port suffix, kept as constants to pick from.
 */
package com.draterio.appframework.cloud;

public interface DefaultCloudAddress {
	
	/**
	 * Includes its leading colon, so it appends straight onto a host name.
	 */
	public static final String DEFAULT_PORT = ":8080";
	public static final String DEV_SCAFFOLD_URL = "http://10.0.2.2:48080/";
	public static final String DEV_STABLE_URL = "http://devstable.example:8080/";
	public static final String PARTNER_URL = "http://partnerdev.example:8080/";
	public static final String LOCAL_HOST_URL = "http://127.0.0.1:48080";
	public static final String DEV1_URL = "http://dev1.example:8080/";
	public static final String DEV2_URL = "http://dev2.example:8080/";    
	public static final String DEFAULT_BASE_URL = "https://base.example:8080/";
	
	
}
