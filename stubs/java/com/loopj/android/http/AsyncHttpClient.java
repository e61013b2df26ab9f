package com.loopj.android.http;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for loopj's AsyncHttpClient in the patched form the code calls (the served release has another
 * handler API): GET and POST without parameters, run on a worker thread over HttpURLConnection.
 */
public class AsyncHttpClient {

	private static final int TIMEOUT = 10 * 1000;
	private static final ExecutorService POOL = Executors.newCachedThreadPool();

	public void get(String url, AsyncHttpResponseHandler responseHandler) {
		send("GET", url, responseHandler);
	}

	public void post(String url, AsyncHttpResponseHandler responseHandler) {
		send("POST", url, responseHandler);
	}

	private void send(final String method, final String url, final AsyncHttpResponseHandler handler) {
		POOL.execute(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setRequestMethod(method);
					conn.setConnectTimeout(TIMEOUT);
					conn.setReadTimeout(TIMEOUT);
					if ("POST".equals(method)) {
						conn.setDoOutput(true);
						conn.getOutputStream().close();
					}
					int status = conn.getResponseCode();
					InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
					List<Header> headers = new ArrayList<Header>();
					for (Map.Entry<String, List<String>> field : conn.getHeaderFields().entrySet()) {
						if (field.getKey() != null) {
							for (String value : field.getValue()) {
								headers.add(new BasicHeader(field.getKey(), value));
							}
						}
					}
					handler.sendResponse(status, headers.toArray(new Header[headers.size()]), readAll(in), null);
				} catch (IOException e) {
					// A failed request is reported once, with status 0 and no body, where loopj's
					// client would first retry it through its retry handler.
					handler.sendResponse(0, null, null, e);
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		});
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			in.close();
		}
		return out.toByteArray();
	}
}
