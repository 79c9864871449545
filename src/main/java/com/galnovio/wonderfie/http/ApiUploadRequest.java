package com.galnovio.wonderfie.http;

import com.galnovio.wonderfie.loader.LoadResult;

import java.net.URISyntaxException;

/**
 * An ApiRequest with files: HttpRequest posts them as multipart, and ApiClient reads the answer.
 */
public final class ApiUploadRequest {

	private final ApiRequest request;

	public ApiUploadRequest(String fun, String op) throws URISyntaxException {
		request = new ApiRequest(fun, op);
	}

	public final void addParam(String key, String value) {
		request.addParam(key, value);
	}

	/**
	 * The file at filePath is posted under the form field paramName.
	 */
	public final void addFile(String filePath, String paramName) {
		request.addFile(filePath, paramName);
	}

	public final LoadResult execute() {
		return ApiClient.send(request);
	}
}
