package com.draterio.appframework.cloud;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;

/**
 * This class retrieves data from local implementations of cloud resources which returns
 * simulated real-world responses.
 */
final class LocalResourceConnector extends ResourceConnector {

	private static final String TAG = LocalResourceConnector.class.getSimpleName();
	
	/**
	 * The path to the binary resoruces which can be fetched from the server by client.
	 */
	private static final String TYPE_BINARY_RESOURCE = "Downlink.svc/binaryresource/";

	/** The application context in which this connector resides in */
	private Context appContext;
	
	/** cache of locally found resource handlers */
	private static HashMap<String, MockResource<?>> handlerMap = new HashMap<String, MockResource<?>>();
	
	/** guards access to handlerMap */
	private static final Object mapLock = new Object(); 
	
	/**
	 * Constructs a LocalResourceConnector instance.
	 * 
	 * @param appContext the application context to use when looking up local resources. Can be the activity itself.
	 */
	LocalResourceConnector(Context appContext) {
		// Handlers created later receive this context; cached handlers keep the context of
		// whichever connector created them.
		this.appContext = appContext;
	}
	
	@Override
	Object put(String uri, Object data, Class<?> responseType) throws CloudException  {
		return findResourceHandler(uri).put(data, responseType);
	}

	@Override
	BinaryCloudResult binaryGet(String uri) throws CloudException  {
		/*
		 * Even though we will not be contacting the cloud to simulate a local retrieval, we still
		 * need a proper URI since the handlers might make decisions on what can or can't be done
		 * based on a cloud context.
		 */
		String originalURI = createFinalTarget("http://fakecloud.example", TYPE_BINARY_RESOURCE,  uri);
		// The handler is looked up by the bare uri, while it receives the expanded URL.
		return findResourceHandler(uri).binaryGet( originalURI );
	}

	@Override
	Object get(String uri, Object request, Class<?> responseClass) throws CloudException  {
		return findResourceHandler(uri).get(request, responseClass);
	}

	@Override
	Object getNoAuthentication(String uri, Object request,
			Class<?> responseClass) throws CloudException {
		return null;
	}
	
	@Override
	JSONArray getJSON(String uri, Object request) throws CloudException {
		return null;
	}

	@Override
	boolean isOnline() {
		// Local data needs no network, so this connector always reports online.
		return true;
	}
	
	private String createFinalTarget(String baseUrl, String urlType, String uri) {
		final StringBuilder b = new StringBuilder(baseUrl);
		// Example: a base without a trailing slash gets one, then "//img/1" is stripped to
		// "img/1".
		if (!baseUrl.endsWith("/")) {
			b.append("/");
		}
		String strippedUri = uri;

		//strip prefixes from uri
		while (strippedUri.startsWith("/")) {
			strippedUri = strippedUri.substring(1);
		}

		b.append(urlType);
		b.append(strippedUri);

		// add URL parameters, using thread data if there's any set.
		final ArrayList<URLParameter> params = mUrlParameters.get();
		// Reads this thread's parameters without clearing them; a=1 and b="x y" give "?a=1&b=x+y".
		if (params != null) {
			b.append("?");
			final int paramCount = params.size();
			for (int i = 0; i < paramCount; i++) {				
				final URLParameter p = params.get(i);
				if (i > 0) {
					b.append("&");
				}
				b.append(urlEncode(p.name));
				b.append("=");
				b.append(urlEncode(p.value));
			}
		}

		return b.toString();
	}

	/**
	 * Encodes the named string using UTF-8 string encoding. Any errors will be reported in the log
	 * and the original passed in parameter will be returned.
	 * 
	 * @param str
	 *            the string to encode.
	 * @return an encoded string using UTF-8 encoding.
	 */
	private String urlEncode(String str) {
		String ret = str;
		try {
			// UTF-8 is required on every Java platform, so the fallback to the raw string is not
			// expected to run.
			ret = URLEncoder.encode(ret, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.wtf(TAG, "Invalid character set", e);
		}
		return ret;
	}
	
	private MockResource findResourceHandler(String uri) {
		
		MockResource<?> resourceHandler;
		
		// return a cached implementation of a resource handler
		synchronized (mapLock) {
			// Cached under the full uri; two uris sharing a last segment still get separate
			// handlers.
			if (handlerMap.containsKey(uri)) {
				return handlerMap.get(uri);
			}
		}
		
		// otherwise, try to resolve by only using the last part of the cloud name
		// to locate a transient resource handler
		String expectedClassName = appContext.getApplicationInfo().packageName + ".tryme." + uri.substring(uri.lastIndexOf(".")+1);
		// A uri ending ".CustomerResource" in package p loads p.tryme.CustomerResource; a uri
		// without a dot uses the whole uri.
		try {
			Class<MockResource<?>> resourceClass = (Class<MockResource<?>>) Class.forName(expectedClassName);
			// Needs a public no-argument constructor, or the catches below log and fall through to
			// the exception.
			resourceHandler = resourceClass.newInstance();
			resourceHandler.setAppContext(appContext);
			synchronized (mapLock) {
				// Another thread may have stored a handler meanwhile; the first stored one wins
				// and this one is dropped.
				if (handlerMap.containsKey(uri)) {
					return handlerMap.get(uri);
				}
				handlerMap.put(uri, resourceHandler);
			}
			return resourceHandler;
			
		} catch (ClassNotFoundException e) {
			// transient resource was not found, check for canned resources
			try {
				// The asset name is the lowercased last segment, e.g. customerresource.txt,
				// compared without regard to case.
				final String filenameConventionForAsset = uri.substring(uri.lastIndexOf(".")+1).toLowerCase(Locale.US) + ".txt";
				final String[] filesInTryMeDir = appContext.getResources().getAssets().list("tryme");
				for (String fileInDir : filesInTryMeDir) {
					if (filenameConventionForAsset.equalsIgnoreCase(fileInDir)) {
						// The asset is opened under its own name, whose case the lookup ignores.
						LocalJsonResource cannedResource = new LocalJsonResource("tryme" + File.separator + fileInDir);
						cannedResource.setAppContext(appContext);
						synchronized (mapLock) {
							if (handlerMap.containsKey(uri)) {
								return handlerMap.get(uri);
							}
							handlerMap.put(uri, cannedResource);
						}
						return cannedResource;
					}
				}
				
			} catch (IOException ie) {
				Log.e(TAG, "Unable to look up assets. Have you declared any try me resources?", ie);
			}
		} catch (InstantiationException e) {
			Log.e(TAG, "Unable to instantiate resource handler for " + uri + ". Do you have a default public empty constructor?", e);
		} catch (IllegalAccessException e) {
			Log.e(TAG, "Unable to access resource handler for " + uri + ". Is it public?", e);
		}
		
		// Reached when neither a class nor an asset matches; unchecked, so it is not covered by
		// throws CloudException.
		throw new RuntimeException("Not able to connect to local resource for cloud name '" + uri + "'. Check documentation in " + TAG);
	}



}
