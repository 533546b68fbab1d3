package com.draterio.appframework.cloud;

import org.apache.http.HttpEntity;

import java.io.IOException;
import java.io.InputStream;

/**
 * A binary resource as it arrives from the cloud or from a try-me asset. It owns the content
 * stream of its entity: the reader consumes and closes the stream of {@link #getContent()}.
 */
public class BinaryCloudResult {

	private final HttpEntity entity;

	public BinaryCloudResult(HttpEntity entity) {
		this.entity = entity;
	}

	public InputStream getContent() throws IOException {
		return entity.getContent();
	}
}
