/*
 * Mock basic-data resource: get ignores the client data and returns the records that
 * loadDataFromJsonAsset reads from tryme/basicdata.txt, while put stores nothing and returns null.
 */
package com.draterio.timereporting.tryme;

import com.draterio.appframework.cloud.MockResource;
import com.draterio.timereporting.cloud.BasicDataResource;

import java.io.File;

public class BasicData extends MockResource<BasicDataResource> {

    @Override
    public BasicDataResource[] get(BasicDataResource clientData, Class<BasicDataResource> classOfT) {
    	return loadDataFromJsonAsset("tryme" + File.separator + "basicdata.txt", classOfT);
    }

	@Override
	public BasicDataResource[] put(BasicDataResource clientData, Class<BasicDataResource> classOfT) {
		return null;
	}

}
