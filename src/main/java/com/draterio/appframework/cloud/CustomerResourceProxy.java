package com.draterio.appframework.cloud;

import android.content.Context;

import java.lang.reflect.Array;

public class CustomerResourceProxy {

	/** uri of the cloud resource in the back end */
	private static final String URI = "Ifs.Cloud.BaseResources.CustomerResource";
	private IFSCloudClient client;
	private String cloudAddress;
	
	public CustomerResourceProxy(Context context, String currentCloudAddress) {
		client = new IFSCloudClient(context);
		this.cloudAddress = currentCloudAddress;
	}

	/**
	 * Gets an array of {@code CustomerResource} resources without authentication.
	 * 
	 * @param request 
	 * 			  CustomerResource used for requesting information from the back end.
	 * @return
	 * 			  array of CustomerResource with data returned from the back end.
	 * @throws CloudException 
	 * 			  thrown if the communication towards the back end fails.
	 */
	public CustomerResource[] getNoAuthentication(CustomerResource request) throws CloudException {
		// Builds the array class of the request's runtime type, e.g. CustomerResource[], so the
		// cast holds; a null request throws NullPointerException.
		return (CustomerResource[]) client.getNoAuthentication(cloudAddress, URI, request, Array.newInstance(request.getClass(), 0).getClass());
	}
	
	/**
	 * Checks the user credentials against the cloud.
	 * @throws CloudException Thrown if user credentials are invalid 
	 */
	public void checkCredentials(String token) throws CloudException {		
		client.checkCredentials( this.cloudAddress, token );
	}
	
	/**
	 * Parameters are kept per thread in a static store shared by all connectors, not per proxy,
	 * until cleared.
	 */
	public void setURLParameter( String name, String value ) {
		client.setURLParameter( name, value );
	}
	
}
