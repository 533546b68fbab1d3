package com.draterio.appframework.cloud;

import android.content.Context;

import com.draterio.appframework.accounts.IFSAccount;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Abstract base class from which implementations for retrieving data
 * either from locally installed or deployed resources as well as from
 * a cloud should be inherited from.
 */
public abstract class ResourceConnector {
	
	/**
	 * One parameter list per thread, shared by every connector on that thread; entries accumulate,
	 * duplicates included, until clearURLParameters.
	 */
	static ThreadLocal<ArrayList<URLParameter>> mUrlParameters = new ThreadLocal<ArrayList<URLParameter>>();
	
	/**
	 * Set only by createConnector for cloud clients; it stays null for the local connector.
	 */
	private IFSAccount account;

	/**
	 * URL parameter structure.
	 */
	static final class URLParameter {
		
		/**
		 * Constructs a new {@code URLParameter}.
		 * 
		 * @param name the name of the parameter.
		 * @param value the value of the parameter.
		 */
		URLParameter(String name, String value) {
			// Stored raw; encoding happens when the URL is built.
			this.name = name;
			this.value = value;
		}

		/** The name of the parameter. */
		String name;
		/** The parameter value. */
		String value;
	}
	
	public static ResourceConnector createConnector(IFSAccount account, Context appContext) {
		ResourceConnector connector;
		// With an account the data comes from the cloud; without one, it comes from local handlers
		// and assets.
		if(account != null) {
			connector = new IFSCloudClient(appContext);
			connector.account = account;
		}else {
			connector = new LocalResourceConnector(appContext);
		}
		return connector;
	}
	
	/**
	 * Adds an url parameter called "name" with the value "value".
	 * 
	 * @param name Name of the parameter.
	 * @param value Value of the parameter.
	 */
	final void setURLParameter( final String name, final String value ) {
		final URLParameter param = new URLParameter( name, value );
		ArrayList<URLParameter> urlParams = mUrlParameters.get();
		// Created lazily on the thread's first parameter.
		if ( urlParams == null ) {
			urlParams = new ArrayList<URLParameter>();
			mUrlParameters.set( urlParams );
		}
		// Kept in call order, which is also their order in the query string.
		urlParams.add( param );
	}
	
	final void clearURLParameters() {
		// Drops the whole list for this thread; pooled threads would otherwise carry parameters
		// into later requests.
		mUrlParameters.remove();
	}
	
	/**
	 * Null for connectors not built from an account.
	 */
	final IFSAccount getAccount() {
		return account;
	}
	
	/**
	 * Gets binary data from the server.
	 * @param uri The uri to the binary resource.
	 * @return The binary resource wrapped in {@code BinaryCloudResult}.
	 * @throws CloudException Thrown if an
	 * error has occurred communicating with the source of the data.
	 */
	abstract BinaryCloudResult binaryGet(String uri) throws CloudException;
	
	/**
	 * Gets data by using the supplied resource reference.
	 * @param uri The uri as a hard coded reference to a resource on the cloud.
	 * @param input the input value to send to the cloud resource if any. Can be null.
	 * @param resultClass the class of which the result data should be deserialized.
	 * @return the result data as array of the specified resultClass.
	 * @throws CloudException Thrown if an
	 * error has occurred communicating with the source of the data.
	 */
	abstract Object get(String uri, Object input, Class<?> resultClass) throws CloudException;

	/**
	 * Gets data from cloud without any authentication.
	 * @param uri The uri as a hard coded reference to a resource on the cloud.
	 * @param input the input value to send to the cloud resource if any. Can be null.
	 * @param resultClass the class of which the result data should be deserialized.
	 * @return the result data as array of the specified resultClass.
	 * @throws CloudException Thrown if an
	 * error has occurred communicating with the source of the data.
	 */
	abstract Object getNoAuthentication(String uri, Object input, Class<?> resultClass) throws CloudException;
	
	/**
	 * Puts data directly to the online source.
	 * @param uri The uri as a hard coded reference to a resource on the cloud.
	 * @param input the input data to send to the resource on the cloud.
	 * @param returnClass the class of which the result data should be deserialized.
	 * @return the result data as array of the specified returnClass.
	 * @throws CloudException Thrown if an
	 * error has occurred communicating with the source of the data.
	 */
	abstract Object put(String uri, Object input, Class<?> returnClass) throws CloudException;
	
	/**
	 * Gets data directly from JSON online resource.
	 * @param uri The uri of the JSON resource to retrieve.
	 * @param input the input data to send to the resource on the cloud.
	 * @return JSONArray The JSON array object .
	 * @throws CloudException Thrown if an
	 * error has occurred communicating with the source of the data.
	 */
	abstract JSONArray getJSON(String uri, Object input) throws CloudException;

	/**
	 * Checks if this resource connector instance is able to find a connection to a valid 
	 * back end.
	 * 
	 * @return true if there is a online connection available, false otherwise.
	 */
	abstract boolean isOnline();
}
