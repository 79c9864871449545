/*
 * Builds and runs one HTTP GET, POST or DELETE call with Apache HttpClient, or a multipart file
 * upload through xUtils HttpUtils, then exposes the status code, the failure flag and the body
 * text. A caller sets the URL, params, files and flags, calls get, post, delete or send, and reads
 * the results afterward; each execute resets the failure flag and the response text. send adds
 * short-lived deduplication: a private singleton holds a response cache keyed by computeSignature,
 * plus per-key locks and timestamps. Concurrent identical cache-enabled requests wait for the
 * first one and reuse its stored response for about five seconds.
 */
package com.galnovio.wonderfie.http;

import android.text.TextUtils;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.log.AppLog;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfiebasic.R;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseStream;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequest {

	private HttpRequestBase request;
	private HttpResponse response;
	private HashMap<String, String> headers = new HashMap<String, String>();
	/**
	 * content of post 
	 */
	private HttpEntity entity = null;
	/**
	 * -1 before any send. execute sets it to 0 before sending, so a thrown error leaves 0;
	 * otherwise it holds the server's status.
	 */
	private int statusCode = -1;
	protected boolean failed;
	private List<Object> filePaths = null;
	private List<String> fileParamNames = null;
	private String responseString = null;
	/**
	 * Milliseconds, used for both the connect timeout and the socket read timeout in execute.
	 */
	private int timeout = 10000;
	/**
	 * Maps placeholder text to its replacement value; replaceVariables applies it to the URL, to
	 * every param value and to the signature.
	 */
	private HashMap<String, String> variables = null;
	private HashMap<String, String> params = null;
	private String url = "";
	private boolean aborted = false;
	/**
	 * Upload rate in KB per second from the last uploadFiles run; -1 until one finishes.
	 */
	private int uploadSpeed = -1;
	private String tag;
	private String networkLabel = WFApp.getInstance().getString(R.string.ga_network);
	/**
	 * 1 sends params as a JSON object body, 0 as a URL-encoded form.
	 */
	private int jsonBody = 0;
	/**
	 * Holds the shared cache state; only this object gets the cache maps and locks below set, in
	 * getInstance.
	 */
	private static HttpRequest instance;
	/**
	 * When true, send routes this request through the shared cache and the per-key locks.
	 */
	protected boolean cacheEnabled;
	/**
	 * Maps a signature to a stored entry with ResponseString, Error and HttpStatus keys, written
	 * by send.
	 */
	private Map<String, Map<String, Object>> responseCache;
	/**
	 * Maps a signature to the time in ms its entry was stored; entries older than 5000 ms are
	 * swept in acquireLock.
	 */
	private Map<String, Long> cacheTimes;
	/**
	 * Guards the three cache maps while they are swept, checked or written.
	 */
	private Lock cacheLock;
	/**
	 * Maps a signature to the lock held by whichever request is currently producing that response.
	 */
	private Map<String, Lock> keyLocks;

	public static final class HttpMethod {

		public static final int GET = 1;
		public static final int POST = 2;
		public static final int DELETE = 3;
		private static final int[] all = {GET, POST, DELETE};
	}

	/**
	 * Only used by getInstance, so url stays empty and the cache maps belong to the singleton
	 * alone.
	 */
	private HttpRequest() {

	}

	public HttpRequest(String url) {
		this.url = url;
	}

	public HttpRequest(URI uri) {
		// Scheme, host, port, raw path and raw query are kept; user info and fragment are dropped.
		this.url = uri.getScheme() + "://" + uri.getHost()
				+ (uri.getPort() != -1 ? ":" + uri.getPort() : "") + uri.getRawPath();
		// The raw query is appended only when non-empty, so no bare question mark is left on the
		// URL.
		if (!TextUtils.isEmpty(uri.getRawQuery()))
			this.url += "?" + uri.getRawQuery();
	}

	public final void setTag(String tag) {
		this.tag = tag;
	}

	/**
	 * Created lazily under the class monitor, so concurrent first callers share one cache.
	 */
	private static synchronized HttpRequest getInstance() {
		if (instance == null) {
			instance = new HttpRequest();
			instance.responseCache = new HashMap<String, Map<String, Object>>();
			instance.cacheTimes = new HashMap<String, Long>();
			instance.cacheLock = new ReentrantLock();
			instance.keyLocks = new HashMap<String, Lock>();
		}
		return instance;
	}

	/**
	 * Runs on the singleton for the given request. It returns null if caching is off or if this
	 * request is the first for its signature; in that case the calling thread now holds the new
	 * key lock. Otherwise it returns the existing key lock, which the caller then blocks on until
	 * the first request has stored its response.
	 */
	private Lock acquireLock(HttpRequest request) {
		if (!request.cacheEnabled) {
			return null;
		}
		Lock requestLock = null;
		// The ReentrantLock is taken twice here and released once after the sweep and once at the
		// end, so the sweep and the key check form one held section.
		cacheLock.lock();
		cacheLock.lock();
		Iterator<String> keyIter = cacheTimes.keySet().iterator();
		Long now = System.currentTimeMillis();
		while (keyIter.hasNext()) {
			String key = keyIter.next();
			// Example: an entry stored at 1000 ms is dropped at any call after 6000 ms, together
			// with its lock, so the next identical request runs fresh.
			if (now - cacheTimes.get(key) > 5000) {
				responseCache.remove(key);
				keyIter.remove();
				keyLocks.remove(key);
			}
		}
		cacheLock.unlock();

		String key = request.computeSignature(null);
		if (!keyLocks.containsKey(key)) {
			// first request for this key: register a lock, already held by the caller, and let the caller go ahead
			responseCache.remove(key);
			Lock newLock = new ReentrantLock();
			newLock.lock();
			keyLocks.put(key, newLock);
		} else {
			requestLock = keyLocks.get(key);
		}
		cacheLock.unlock();

		return requestLock;
	}

	/**
	 * Placeholders are replaced literally by key, so keys must hold the full placeholder text:
	 * with variables {${id}=7}, /item/${id} becomes /item/7. The loop only runs when the text
	 * contains ${, and HashMap order decides which key is replaced first.
	 */
	private String replaceVariables(String url) {
		if (variables == null) {
			return url;
		}

		if (variables.size() == 0) {
			return url;
		}

		if (url.indexOf("${") == -1) {
			return url;
		}

		for (String k : variables.keySet()) {
			url = url.replace(k, variables.get(k));
		}

		return url;
	}

	public final void addParam(String key, String value) {
		if (params == null) {
			params = new HashMap<String, String>();
		}

		params.put(key, value);
	}

	/**
	 * Resolves placeholders, then builds the method object for a GET, POST or DELETE code. A
	 * malformed URI sets failed, and any other method code returns null, which execute treats as
	 * failure.
	 */
	private HttpRequestBase createRequest(int method) {
		String resolvedUrl = replaceVariables(url);
		AppLog.info(getClass(), "url:" + resolvedUrl);

		try {
			URI u = new URI(resolvedUrl);
			if (method == HttpMethod.POST) {
				return new HttpPost(u);
			}

			if (method == HttpMethod.GET) {
				return new HttpGet(u);
			}

			if (method == HttpMethod.DELETE) {
				return new HttpDelete(u);
			}
		} catch (Exception e) {
			failed = true;
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Paths and param names go into two parallel lists, so index i of one matches index i of the
	 * other in uploadFiles.
	 */
	public final void addFile(String filePath, String paramName) {
		if (filePaths == null) {
			filePaths = new ArrayList<Object>();
		}

		filePaths.add(filePath);

		if (fileParamNames == null) {
			fileParamNames = new ArrayList<String>();
		}

		fileParamNames.add(paramName);
	}

	public final boolean get() {
		return execute(HttpMethod.GET);
	}

	public final boolean post() {
		return execute(HttpMethod.POST);
	}
	
	public final boolean delete() {
		return execute(HttpMethod.DELETE);
	}

	public final void setJsonBody() {
		jsonBody = 1;
	}

	/**
	 * Builds the request, copies headers and configures a fresh client, then either hands a file
	 * POST to uploadFiles or attaches the body and executes. Only status 200 counts as success.
	 */
	protected boolean execute(int method) {
		responseString = null;
		failed = false;

		// prepare HttpRequest
		request = createRequest(method);
		if (request == null) {
			return false;
		}

		// headers
		for (String key : headers.keySet()) {
			request.addHeader(key, headers.get(key));
		}

		// send HttpRequest
		statusCode = 0;

		HttpClient httpClient = new DefaultHttpClient();
		// Both timeouts use the same value; with the default 10000, a stalled connect or a read
		// gap over ten seconds throws and marks the request failed.
		httpClient.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT, timeout);
		httpClient.getParams().setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, timeout);
		// Disables Expect: 100-continue so the body is sent without waiting for an interim reply.
		httpClient.getParams().setParameter("http.protocol.expect-continue", false);
		SchemeRegistry registry = httpClient.getConnectionManager().getSchemeRegistry();
		registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		AppLog.info(getClass(), "request url:" + this.url);

		// A POST with files goes through uploadFiles, which sets the status, the response text and
		// the failure flag itself.
		if (method == HttpMethod.POST && filePaths != null) {// 上传文件
			this.uploadFiles();
		} else {
			long beginTime = System.currentTimeMillis();

			if (method == HttpMethod.POST) {
				HttpPost post = (HttpPost) request;

				// A preset entity wins over params; if neither exists, the POST goes out without a
				// body.
				if (entity != null) {// post content
					post.setEntity(entity);
				} else {
					if (params != null) {// post params
						try {
							// In debug builds the params are also appended to a copy of the URL,
							// only for logging; the request itself is unchanged.
							StringBuilder builder = WFApp.getInstance().isDebug() ? new StringBuilder(url) : null;
							if (jsonBody == 1) {
								JSONObject jo = new JSONObject();
								for (String key : params.keySet()) {
									String value = params.get(key);
									value = replaceVariables(value);
									jo.put(key, value);

									if (builder != null) {
										builder.append("&");
										builder.append(key);
										builder.append("=");
										builder.append(value);
									}
								}
								// Every JSON value is a string, so params {n=5} give {"n":"5"}.
								post.setEntity(new StringEntity(jo.toString(), "utf-8"));
								AppLog.info(getClass(), jo.toString());
								request.addHeader("Content-Type", "application/json");
							} else {
								List<NameValuePair> values = new ArrayList<NameValuePair>();
								for (String key : params.keySet()) {
									String value = params.get(key);
									value = replaceVariables(value);
									values.add(new BasicNameValuePair(key, value));

									if (builder != null) {
										builder.append("&");
										builder.append(key);
										builder.append("=");
										builder.append(value);
									}
								}
								AppLog.info(getClass(), "post values:" + values);
								post.setEntity(new UrlEncodedFormEntity(values, "utf-8"));
								request.addHeader("Content-Type", "application/x-www-form-urlencoded");
							}

							if (builder != null) {
								AppLog.warn(getClass(), "whole url:" + builder.toString());
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}

			try {
				response = httpClient.execute(request);
				// Any non-200 code, including other 2xx codes, counts as failed.
				statusCode = response.getStatusLine().getStatusCode();
				if (statusCode == 200) {
					failed = false;
				} else {
					failed = true;
				}
			} catch (Exception e) {
				failed = true;
				e.printStackTrace();
			}
		}

		return !failed;
	}

	/**
	 * Aborts the request last built by execute if it is still running; the blocked execute then
	 * catches the resulting exception and marks the request failed.
	 */
	public final void abort() {
		if (request != null) {
			if (!request.isAborted()) {
				AppLog.info(getClass(), "http abort");
				request.abort();
				aborted = true;
			}
		}
	}

	public final int getUploadSpeed() {
		return uploadSpeed;
	}

	/**
	 * Builds multipart params from the text params and the files, sends them synchronously with
	 * HttpUtils, and records the status, the response text and the upload speed.
	 */
	private void uploadFiles() {
		StringBuilder builder = WFApp.getInstance().isDebug() ? new StringBuilder(url) : null;
		RequestParams reqParams = new RequestParams();
		if (params != null) {
			for (String key : params.keySet()) {
				String value = params.get(key);
				value = replaceVariables(value);
				reqParams.a(key, value);

				if (builder != null) {
					builder.append("&");
					builder.append(key);
					builder.append("=");
					builder.append(value);
				}
			}
		}

		// Sum of the file sizes in bytes, used only for the speed figure.
		long contentLength = 0;
		if (filePaths != null) {
			int fileCount = filePaths.size();
			for (int i = 0; i < fileCount; i++) {
				String path = filePaths.get(i).toString();
				File file = new File(path.toString());
				contentLength += file.length();
				reqParams.addBodyParameter(fileParamNames.get(i), file);
			}
		}

		long beginTime = System.currentTimeMillis();

		HttpUtils finalHttp = new HttpUtils();
		try {
			ResponseStream responseInfo = finalHttp.sendSync(
					com.galnovio.wonderfie.http.HttpRequest.HttpMethod.POST, url, reqParams);
			statusCode = responseInfo.a();
			responseString = responseInfo.b();

			if (builder != null) {
				AppLog.warn(getClass(), "whole url:" + builder.toString());
			}

			AppLog.warn(getClass(), responseString);

			long endTime = System.currentTimeMillis();
			// KB per second: 2,048,000 bytes in 2000 ms gives 2000 KB / 2 s = 1000.
			uploadSpeed = (int) (contentLength / 1024f / ((endTime - beginTime) / 1000f));
			// Success here only means no exception was thrown; the status code is not checked.
			failed = false;
		} catch (Exception e) {
			e.printStackTrace();
			failed = true;
		}
	}

	public final boolean isFailed() {
		return failed;
	}

	public final int getStatusCode() {
		return statusCode;
	}

	/**
	 * The entity stream can be read only once, so the text is kept and reused. Any error,
	 * including having no response yet, leaves an empty string.
	 */
	public final String getResponseString() {
		if (responseString != null) {
			return responseString;
		}

		try {
			// EntityUtils uses the charset from the Content-Type header and falls back to
			// UTF-8 only when none is given.
			responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
			AppLog.warn(getClass(), responseString);
		} catch (Exception e) {
			e.printStackTrace();
			responseString = "";
		}
		return responseString;
	}

	/**
	 * Builds the cache key from the resolved URL plus the params sorted case-insensitively, with
	 * the host text removed, then takes the MD5 hex. Example: a URL with host srv, path /list and
	 * params {b=2, A=1} yields the URL text plus &A=1&b=2 with srv cut out, then the hash. Keys in
	 * ignoreFields are skipped; send passes null, so all keys count.
	 */
	public final String computeSignature(List<String> ignoreFields) {
		String uniqueIdentifier = replaceVariables(url);
		if (params != null) {
			String[] keys = new String[params.size()];
			int index = 0;
			for (String key : params.keySet()) {
				keys[index++] = key;
			}

			Arrays.sort(keys, String.CASE_INSENSITIVE_ORDER);
			for (index = 0; index < keys.length; index++) {
				if (ignoreFields == null || !ignoreFields.contains(keys[index])) {
					uniqueIdentifier += "&" + keys[index] + "="
							+ replaceVariables(params.get(keys[index]));
				}
			}
		}
		AppLog.info(getClass(), "uniqueIdentifier:" + uniqueIdentifier);
		URI uri;
		try {
			uri = new URI(url);
			// Every occurrence of the host string is removed, so the same path and params on
			// different hosts share one signature.
			uniqueIdentifier = uniqueIdentifier.replace(uri.getHost(), "");
			AppLog.info(getClass(), "uniqueIdentifier:" + uniqueIdentifier);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}

		return CommonUtils.md5Hex(uniqueIdentifier.getBytes());
	}

	/**
	 * Throws JSONException when the body is empty or is not a JSON object.
	 */
	public final JSONObject getResponseJson() throws JSONException {
		return new JSONObject(getResponseString());
	}

	/**
	 * Always sends as POST. With caching on, the first caller for a signature executes and stores
	 * the result while holding the key lock. Later callers block on that lock and copy the stored
	 * entry instead of sending.
	 */
	public final void send() {
		AppLog.info(getClass(), "sendRequest");
		responseString = "";
		Lock http_lock = HttpRequest.getInstance().acquireLock(this);
		Lock target_lock = null;

		if (http_lock != null) {
			// Blocks until the first request for this signature has stored its entry and released
			// both of its holds.
			http_lock.lock();
			Map<String, Object> cachedResponse = HttpRequest.getInstance().responseCache
					.get(computeSignature(null));
			responseString = CommonUtils.getString(cachedResponse, "ResponseString", "");
			failed = (Boolean) cachedResponse.get("Error");
			statusCode = CommonUtils.getInt(cachedResponse, "HttpStatus", -1);
			http_lock.unlock();
		} else {
			// This second call finds the key this thread just registered and returns its lock,
			// which is then taken again reentrantly.
			target_lock = HttpRequest.getInstance().acquireLock(this);
			if (target_lock != null) {
				target_lock.lock();
			}
			this.execute(HttpMethod.POST);
			// Reads the body now so the text can be stored in the cache entry.
			getResponseString();

			// store the response so that identical requests can reuse it
			HttpRequest cache = HttpRequest.getInstance();
			if (cacheEnabled) {
				// Taking the key lock again below is reentrant for this thread, so it does not
				// block.
				cache.cacheLock.lock();
				String key = computeSignature(null);
				Lock keyLock = cache.keyLocks.get(key);
				keyLock.lock();
				Map<String, Object> entry = new HashMap<String, Object>();
				entry.put("ResponseString", getResponseString());
				entry.put("Error", failed);
				entry.put("HttpStatus", statusCode);
				cache.responseCache.put(key, entry);
				cache.cacheTimes.put(key, System.currentTimeMillis());
				keyLock.unlock();
				cache.cacheLock.unlock();
			}

			if (target_lock != null) {
				target_lock.unlock();
				// release the hold taken when acquireLock registered this key's lock
				target_lock.unlock();
			}
		}
	}
}
