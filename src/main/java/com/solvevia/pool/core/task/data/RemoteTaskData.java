/*
 * Holds the request description that ClientConfig returns for RemoteDataTask: the method type, the
 * url, and the headers, JSON body, binary body or params it needs. Each constructor sets only the
 * fields its arguments cover, and the rest stay null.
 */
package com.solvevia.pool.core.task.data;

import com.solvevia.pool.util.RequestType;

import java.util.Map;

public class RemoteTaskData {

	public RequestType requestType;
	public String 				url;
	public Map<String, String> 	headers;
	public String 				jsonData;
	public byte[] 				binaryData;
	public Map<String, String> 	params;

	/**
	 * With no type given, a params map means a GET request.
	 */
	public RemoteTaskData(String url, Map<String, String> params) {
		this.requestType = RequestType.GET;
		this.url = url;
		this.params = params;
	}

	/**
	 * With no type given, a JSON string means a POST_JSON request.
	 */
	public RemoteTaskData(String url, String jsonData) {
		this.requestType = RequestType.POST_JSON;
		this.url = url;
		this.jsonData = jsonData;
	}

	public RemoteTaskData(RequestType requestType, String url, String jsonData) {
		this.requestType = requestType;
		this.url = url;
		this.jsonData = jsonData;
	}

	public RemoteTaskData(RequestType requestType, String url, Map<String, String> params) {
		this.requestType = requestType;
		this.url = url;
		this.params = params;
	}

	public RemoteTaskData(RequestType requestType, String url, Map<String, String> headers, Map<String, String> params) {
		this.requestType = requestType;
		this.url = url;
		this.headers = headers;
		this.params = params;
	}
}
