/*
 * Mutable description of an HTTP request. Each setter stores its value and returns this, so calls
 * can be chained, as RemoteDataTask does before passing the result to PoolHelper.createRequest.
 */
package com.solvevia.pool.util;

import java.util.Map;

public class RequestConfig {
	/**
	 * The type stays NONE until setType is called, and the other fields stay null unless they are
	 * set.
	 */
	protected RequestType type = RequestType.NONE;
	protected String url;
	protected Map<String, String> headers = null;
	protected String jsonString;
	/**
	 * A preformatted parameter string is kept apart from the params map.
	 */
	protected String paramString;
	protected Map<String, String> params = null;
	protected byte[] content;

	public RequestConfig() {
	}

	public RequestConfig(String url) {
		setUrl(url);
	}

	public RequestConfig setType(RequestType type) {
		this.type = type;
		return this;
	}
	public RequestConfig setUrl(String url) {
		this.url = url;
		return this;
	}

	public RequestConfig setJsonString(String jsonString) {
		this.jsonString = jsonString;
		return this;
	}

	public RequestConfig setParamString(String paramString) {
		this.paramString = paramString;
		return this;
	}

	public RequestConfig setContent(byte[] content) {
		this.content = content;
		return this;
	}

	public RequestConfig setHeaders(Map<String, String> headers) {
		this.headers = headers;
		return this;
	}

	public RequestConfig setParams(Map<String, String> params) {
		this.params = params;
		return this;
	}
}
