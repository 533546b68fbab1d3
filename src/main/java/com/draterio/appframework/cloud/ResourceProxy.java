/*
 * Gives typed access to one named cloud resource by forwarding each call to a ResourceConnector
 * bound to an account. Typed calls pass an array class built from the template object, and their
 * results are cast to T[]. The paging methods first set page and pageSize URL parameters on the
 * connector and then issue the request, and setURLParameter lets callers add other parameters the
 * same way.
 */
package com.draterio.appframework.cloud;

import android.content.Context;

import com.draterio.appframework.AccountHelper;
import com.draterio.appframework.accounts.IFSAccount;

import java.lang.reflect.Array;

import org.json.JSONArray;

/**
 * Root class for dealing with cloud resources.
 */
public abstract class ResourceProxy<T extends CloudResource> {
	/**
	 * One connector per proxy, created in the constructor, so URL parameters set on it are shared
	 * by every method of this proxy.
	 */
	private ResourceConnector resourceConnector;
	private String resourceName;
	private Class<?> arrayClass;

	/**
	 * Creates a new resource connector for the specified resource, using the given template object for converting JSON to/from Java objects,
	 * using the current account.
	 * 
	 */
	public ResourceProxy(Context context, T templateObject, String resourceName) {
		// The current account is resolved once, here, so a later change of current account does
		// not affect this proxy.
		this(context, AccountHelper.getCurrentAccount(context), templateObject, resourceName);
	}

	/**
	 * Creates a new resource connector for the specified resource, using the given template object for converting JSON to/from Java objects and
	 * using the specified account.
	 */
	public ResourceProxy(Context context, IFSAccount account, T templateObject, String resourceName) {
		// Passes the application context rather than the caller's context, which may be
		// shorter-lived.
		resourceConnector = ResourceConnector.createConnector(account, context.getApplicationContext());
		this.resourceName = resourceName;
		// Array type of the template's runtime class: a Foo template gives Foo[].class, which
		// typed calls pass to the connector.
		arrayClass = Array.newInstance(templateObject.getClass(), 0).getClass();
	}

	public BinaryCloudResult binaryGet() throws CloudException {
		return resourceConnector.binaryGet(resourceName);
	}

	public JSONArray getJSON(int page, int pageSize) throws CloudException {
		resourceConnector.setURLParameter("page", Integer.toString(page));
		resourceConnector.setURLParameter("pageSize", Integer.toString(pageSize));
		// The cast selects the connector's CloudResource-typed overload with no request object.
		return resourceConnector.getJSON(resourceName, (CloudResource) null);
	}

	public JSONArray getJSON(Object request, int page, int pageSize) throws CloudException {
		resourceConnector.setURLParameter("page", Integer.toString(page));
		resourceConnector.setURLParameter("pageSize", Integer.toString(pageSize));
		return resourceConnector.getJSON(resourceName, request);
	}

	public T[] get(int page, int pageSize) throws CloudException {
		resourceConnector.setURLParameter("page", Integer.toString(page));
		resourceConnector.setURLParameter("pageSize", Integer.toString(pageSize));
		return (T[]) resourceConnector.get(resourceName, (CloudResource) null, arrayClass);
	}

	public T[] put(T resource) throws CloudException {
		return (T[]) resourceConnector.put(resourceName, resource, arrayClass);
	}

	public T[] get(T resource, int page, int pageSize) throws CloudException {
		resourceConnector.setURLParameter("page", Integer.toString(page));
		resourceConnector.setURLParameter("pageSize", Integer.toString(pageSize));
		return (T[]) resourceConnector.get(resourceName, resource, arrayClass);
	}

	/**
	 * Same paging as get(T, int, int), but it calls the connector's getNoAuthentication instead of
	 * get.
	 */
	public T[] getNoAuthentication(T resource, int page, int pageSize) throws CloudException {
		resourceConnector.setURLParameter("page", Integer.toString(page));
		resourceConnector.setURLParameter("pageSize", Integer.toString(pageSize));
		return (T[]) resourceConnector.getNoAuthentication(resourceName, resource, arrayClass);
	}

	public void setURLParameter(String name, String value) {
		resourceConnector.setURLParameter(name, value);
	}

	public boolean isOnline() {
		return resourceConnector.isOnline();
	}

}
