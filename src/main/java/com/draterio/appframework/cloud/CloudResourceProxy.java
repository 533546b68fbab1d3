package com.draterio.appframework.cloud;

import android.content.Context;

/**
 * The normal Cloud Resource Proxy for plain {@code CloudResource} records.
 *
 */
public final class CloudResourceProxy extends ResourceProxy<CloudResource> {

	/**
	 * Constructs a new {@code CloudResourceProxy} for the named resource.
	 * 
	 * @param context
	 *            The context used by the proxy.
	 * @param uri
	 * 			  The uri of the resource which will be fetched from the back end.
	 */
	public CloudResourceProxy(Context context, String uri) {
		// Each proxy gets its own new CloudResource; the record type is fixed to plain
		// CloudResource.
		super(context, new CloudResource(), uri);
	}

}
