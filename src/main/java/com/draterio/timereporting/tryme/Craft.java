/*
 * Mock craft resource: get ignores its argument and returns the records loadDataFromJsonAsset
 * reads from tryme/craft.txt, while put stores nothing and returns null.
 */
package com.draterio.timereporting.tryme;

import com.draterio.appframework.cloud.MockResource;
import com.draterio.timereporting.cloud.CraftResource;

import java.io.File;

public class Craft extends MockResource<CraftResource> {

    @Override
    public CraftResource[] get(CraftResource clientData, Class<CraftResource> classOfT) {
    	return loadDataFromJsonAsset("tryme" + File.separator + "craft.txt", classOfT);
    }

	@Override
	public CraftResource[] put(CraftResource clientData, Class<CraftResource> classOfT) {
		return null;
	}

}
