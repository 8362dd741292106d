/*
 * Sends JSON-RPC 2.0 calls as HTTP POSTs to one fixed URL. call builds the envelope with a fresh
 * id, then post sends it with the current session header and parses the whole body as one JSON
 * object. call then turns an error member into an exception or returns the result. The id counter
 * and session value are shared by every thread that uses the instance.
 */
package com.nordenia.leaplibrary.jsonrpc.api;

import com.nordenia.leaplibrary.log.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * JSON-RPC 2.0 over HTTP POST: {"jsonrpc":"2.0","method":m,"params":[...],"id":n} to one URL.
 * An "error" member in the answer becomes a JSONRPCException with its code; a transport failure a
 * ConnectionException.
 */
public class JSONRPCClient {
	/**
	 * The value is in milliseconds and is used for both the connect and the read timeout, so each
	 * waits 30 seconds.
	 */
	private static final int TIMEOUT = 30000;
	private final String url;
	private final boolean debug;
	private int nextId = 1;
	private volatile String session;

	public JSONRPCClient(String url, boolean debug) {
		this.url = url;
		this.debug = debug;
	}

	/** Sent with every later call as the "Session" header, telling the server who calls. */
	public void setSession(String session) {
		this.session = session;
	}

	/** Returns the "result" member: a JSONObject, JSONArray, String, Number, Boolean or null. */
	public Object call(String method, Object... params) throws JSONRPCException {
		JSONObject request = new JSONObject();
		try {
			JSONArray array = new JSONArray();
			for (Object p : params)
				array.put(p == null ? JSONObject.NULL : p);
			request.put("jsonrpc", "2.0");
			request.put("method", method);
			request.put("params", array);
			synchronized (this) {
				// The increment is synchronized so concurrent calls never send the same id; ids
				// start at 1 and rise by one per call.
				request.put("id", nextId++);
			}
		} catch (JSONException e) {
			throw new JSONRPCException(0, "Invalid params for " + method, e);
		}
		JSONObject answer = post(request);
		JSONObject error = answer.optJSONObject("error");
		if (error != null)
			throw new JSONRPCException(error.optInt("code"), error.optString("message"));
		Object result = answer.opt("result");
		// A JSON null result is returned as Java null.
		return result == JSONObject.NULL ? null : result;
	}

	protected JSONObject post(JSONObject request) throws JSONRPCException {
		if (debug)
			Logger.log(0, this, "-> " + request);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			if (session != null)
				connection.setRequestProperty("Session", session);
			OutputStream out = connection.getOutputStream();
			out.write(request.toString().getBytes("UTF-8"));
			out.close();
			int status = connection.getResponseCode();
			// For status 400 and above the error stream is read instead, so an HTTP error whose
			// body holds a JSON-RPC error still reaches call; a null stream becomes a
			// ConnectionException.
			InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			if (in == null)
				throw new ConnectionException("HTTP " + status, null);
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0)
				body.write(buffer, 0, n);
			in.close();
			String text = body.toString("UTF-8");
			if (debug)
				Logger.log(0, this, "<- " + text);
			// A body that is not a JSON object throws JSONException, which the catch below reports
			// as a ConnectionException.
			return new JSONObject(text);
		} catch (IOException e) {
			throw new ConnectionException(e.toString(), e);
		} catch (JSONException e) {
			throw new ConnectionException("Not a JSON-RPC answer", e);
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}
}
