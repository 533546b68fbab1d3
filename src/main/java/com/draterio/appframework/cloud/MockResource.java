/*
 * Base class for local resource handlers that answer get and put without a network and can build
 * replies from application assets. setAppContext must run before either load helper, since both
 * open assets through getAppContext; LocalResourceConnector calls it right after creating a
 * handler.
 */
package com.draterio.appframework.cloud;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.entity.InputStreamEntity;

public abstract class MockResource<T> {
	
	private static final String TAG = MockResource.class.getSimpleName();
	private Context appContext;
	
	public abstract T[] get(T request, Class<T> responseClass);
	public abstract T[] put(T request, Class<T> responseClass);
	/**
	 * Binary requests fail with UnsupportedOperationException unless a subclass overrides this.
	 */
	public BinaryCloudResult binaryGet(String uri) {
		throw new UnsupportedOperationException("Not Implemented");
	}
	
	void setAppContext(Context appContext) {
		this.appContext = appContext;
	}
	
	protected Context getAppContext() {
		return appContext;
	}
	
	protected T[] loadDataFromJsonAsset(String jsonAsset, Class<T> dataType) {
		InputStream is = null;
		try {
			is = getAppContext().getResources().getAssets().open(jsonAsset, AssetManager.ACCESS_STREAMING);
			Gson gsonParser = GsonParser.createGsonParser();
			// Gson parses into dataType as given; the result must be an object array or this cast
			// fails.
			return (T[]) gsonParser.fromJson(new InputStreamReader(is), dataType);
		} catch (IOException e) {
			// asset could not be read
			Log.e(TAG, "Unable to read from asset resource: " + jsonAsset);
			// Read failures are rethrown unchecked, since get and put declare no checked
			// exceptions.
			throw new RuntimeException(e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					// we do our best here by closing the stream
				}
			}
		}
	}

	protected BinaryCloudResult loadDataFromBinaryAsset(String binaryAsset) {
		try {
			// This stream is not closed here; it stays open inside the returned result for whoever
			// reads it.
			InputStream is = getAppContext().getResources().getAssets().open(
					binaryAsset, AssetManager.ACCESS_UNKNOWN);
			// -1: the content length is unknown
			@SuppressWarnings("deprecation")
			HttpEntity entity = new InputStreamEntity(is, -1);
			return new BinaryCloudResult(entity);
		} catch (IOException e) {
			// asset could not be read
			Log.e(TAG, "Unable to read from asset resource: " + binaryAsset);
			throw new RuntimeException(e);
		}
	}
}
