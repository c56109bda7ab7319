/*
 * Stand-in for the org.alexd.jsonrpc client library, which no registry here serves: with only the
 * members the app calls, it POSTs a JSON-RPC 2.0 request over HttpURLConnection and returns the
 * response's "result".
 */
package org.alexd.jsonrpc;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds each call as one JSON-RPC 2.0 POST over HttpURLConnection, using whatever timeouts and
 * debug flag were set beforehand, and returns the response's "result" member; an HTTP status other
 * than 200, a non-null "error" member, or an I/O or JSON failure ends in JSONRPCException instead.
 */
public class JSONRPCClient {
	private static final AtomicInteger nextId = new AtomicInteger(1);

	private final String uri;
	private boolean debug;
	private int connectionTimeout;
	private int soTimeout;

	private JSONRPCClient(String uri) {
		this.uri = uri;
	}

	public static JSONRPCClient create(String uri, JSONRPCParams.Versions version) {
		return new JSONRPCClient(uri);
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	public void setSoTimeout(int soTimeout) {
		this.soTimeout = soTimeout;
	}

	public String callString(String method, Object... params) throws JSONRPCException {
		Object result = call(method, params);
		return result == null || result == JSONObject.NULL ? null : result.toString();
	}

	public JSONObject callJSONObject(String method, Object... params) throws JSONRPCException {
		Object result = call(method, params);
		if (!(result instanceof JSONObject)) {
			throw new JSONRPCException("The result of " + method + " is not an object: " + result);
		}
		return (JSONObject) result;
	}

	private Object call(String method, Object[] params) throws JSONRPCException {
		try {
			JSONArray paramArray = new JSONArray();
			for (Object param : params) {
				paramArray.put(param);
			}
			JSONObject request = new JSONObject()
					.put("jsonrpc", "2.0")
					.put("method", method)
					.put("params", paramArray)
					.put("id", nextId.getAndIncrement());
			if (debug) {
				Log.d("JSONRPCClient", "Request: " + request);
			}

			HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
			connection.setConnectTimeout(connectionTimeout);
			connection.setReadTimeout(soTimeout);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(request.toString().getBytes(StandardCharsets.UTF_8));
			}
			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				throw new JSONRPCException("HTTP error " + status + " from " + uri);
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = connection.getInputStream()) {
				in.transferTo(body);
			}
			JSONObject response = new JSONObject(body.toString(StandardCharsets.UTF_8.name()));
			if (debug) {
				Log.d("JSONRPCClient", "Response: " + response);
			}
			if (!response.isNull("error")) {
				throw new JSONRPCException(response.get("error").toString());
			}
			return response.opt("result");
		} catch (IOException | JSONException e) {
			throw new JSONRPCException("Cannot call " + method + ": " + e.getMessage(), e);
		}
	}
}
