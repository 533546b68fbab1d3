/*
 * Mock sales-part resource: get ignores its argument and returns the records loadDataFromJsonAsset
 * reads from tryme/salespart.txt, while put stores nothing and returns null.
 */
package com.draterio.timereporting.tryme;

import com.draterio.appframework.cloud.MockResource;
import com.draterio.timereporting.cloud.SalesPartResource;

import java.io.File;

public class SalesPart extends MockResource<SalesPartResource> {

    @Override
    public SalesPartResource[] get(SalesPartResource clientData, Class<SalesPartResource> classOfT) {
    	return loadDataFromJsonAsset("tryme" + File.separator + "salespart.txt", classOfT);
    }

	@Override
	public SalesPartResource[] put(SalesPartResource clientData, Class<SalesPartResource> classOfT) {
		return null;
	}

}
