package com.draterio.appframework.cloud;

/**
 * A subclass of MockResource that simply reads JSON asset data from the application assets
 * and returns the parsed data to the caller.
 */
public class LocalJsonResource extends MockResource<Object> {

	private static final String TAG = LocalJsonResource.class.getSimpleName();
	
	String jsonAsset;
	
	/**
	 * Constructs a {@code LocalJsonResource} object that will read JSON data from an asset.
	 * 
	 * @param jsonAsset the asset to load data from.
	 */
	public LocalJsonResource(String jsonAsset) {
		// Path relative to the assets root; it is opened only when get is called.
		this.jsonAsset = jsonAsset;
	}
	
	@Override
	public Object[] get(Object request, Class<Object> responseClass) {
		// Ignores the request; every call returns the whole asset parsed as responseClass.
		return loadDataFromJsonAsset(jsonAsset, responseClass);
	}

	@Override
	public Object[] put(Object request, Class<Object> responseClass) {
		// since this resource doesn't care about data being saved, just return the
		// received objects back
		return new Object[] { request };
	}

}
