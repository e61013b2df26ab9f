package com.android.http;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HurlStack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Map;

/**
 * Stand-in for the RequestManager of the android-volley-manager library (not served by any registry),
 * with only the members the app calls. Volley does the HTTP work: every request is a POST of a raw
 * UTF-8 string (or a multipart upload), its reply body is read as UTF-8, and the listener hears
 * onRequest() at once, then onSuccess or onError on the main thread.
 */
public class RequestManager {

	public static final int DEFAULT_TIMEOUT = 10 * 1000;
	public static final int DEFAULT_RETRY_TIMES = 1;
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private static RequestManager instance = new RequestManager();
	private RequestQueue mRequestQueue;

	public interface RequestListener {

		void onRequest();

		void onSuccess(String response, String url, int actionId);

		void onError(String errorMsg, String url, int actionId);
	}

	public static RequestManager getInstance() {
		return instance;
	}

	public void init(Context context) {
		if (mRequestQueue == null) {
			// as Volley.newRequestQueue does on current Android, without touching its legacy Apache client
			File cacheDir = new File(context.getApplicationContext().getCacheDir(), "volley");
			mRequestQueue = new RequestQueue(new DiskBasedCache(cacheDir), new BasicNetwork(new HurlStack()));
			mRequestQueue.start();
		}
	}

	public LoadControler post(String url, String data, RequestListener listener, int actionId) {
		return post(url, data, listener, false, DEFAULT_TIMEOUT, DEFAULT_RETRY_TIMES, actionId);
	}

	public LoadControler post(String url, String data, RequestListener listener, int timeoutCount, int actionId) {
		return post(url, data, listener, false, timeoutCount, DEFAULT_RETRY_TIMES, actionId);
	}

	public LoadControler post(String url, final String data, RequestListener listener, boolean shouldCache,
			int timeoutCount, int retryTimes, int actionId) {
		final byte[] body = data == null || data.length() == 0 ? null : data.getBytes(UTF8);
		StringPost request = new StringPost(url, listener, actionId) {
			@Override
			public byte[] getBody() {
				return body;
			}
		};
		return send(request, shouldCache, timeoutCount, retryTimes);
	}

	public LoadControler post(String url, RequestMap data, RequestListener listener, int actionId) {
		final String boundary = "----volleyBoundary" + System.currentTimeMillis();
		final byte[] body;
		try {
			body = multipart(data, boundary);
		} catch (IOException e) {
			listener.onRequest();
			listener.onError(e.toString(), url, actionId);
			return new Controler(null);
		}
		StringPost request = new StringPost(url, listener, actionId) {
			@Override
			public String getBodyContentType() {
				return "multipart/form-data; boundary=" + boundary;
			}

			@Override
			public byte[] getBody() {
				return body;
			}
		};
		return send(request, false, DEFAULT_TIMEOUT, DEFAULT_RETRY_TIMES);
	}

	private LoadControler send(StringPost request, boolean shouldCache, int timeoutCount, int retryTimes) {
		request.setShouldCache(shouldCache);
		request.setRetryPolicy(new DefaultRetryPolicy(timeoutCount, retryTimes, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		request.listener.onRequest();
		mRequestQueue.add(request);
		return new Controler(request);
	}

	private static byte[] multipart(RequestMap data, String boundary) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Map.Entry<String, String> e : data.texts.entrySet()) {
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
					+ "\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n" + e.getValue() + "\r\n").getBytes(UTF8));
		}
		for (Map.Entry<String, File> e : data.files.entrySet()) {
			File file = e.getValue();
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey() + "\"; filename=\""
					+ file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(UTF8));
			InputStream in = new FileInputStream(file);
			try {
				byte[] buf = new byte[4096];
				for (int n; (n = in.read(buf)) > 0;) {
					out.write(buf, 0, n);
				}
			} finally {
				in.close();
			}
			out.write("\r\n".getBytes(UTF8));
		}
		out.write(("--" + boundary + "--\r\n").getBytes(UTF8));
		return out.toByteArray();
	}

	private static class Controler implements LoadControler {
		private final Request<?> request;

		Controler(Request<?> request) {
			this.request = request;
		}

		@Override
		public void cancel() {
			if (request != null) {
				request.cancel();
			}
		}
	}

	/** A POST whose reply body is read as UTF-8 and handed to the RequestListener. */
	private static class StringPost extends Request<String> {
		final RequestListener listener;
		private final String url;
		private final int actionId;

		StringPost(final String url, final RequestListener listener, final int actionId) {
			super(Method.POST, url, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					listener.onError(describe(error), url, actionId);
				}
			});
			this.listener = listener;
			this.url = url;
			this.actionId = actionId;
		}

		@Override
		public byte[] getBody() throws AuthFailureError {
			return null;
		}

		@Override
		protected Response<String> parseNetworkResponse(NetworkResponse response) {
			return Response.success(new String(response.data, UTF8), HttpHeaderParser.parseCacheHeaders(response));
		}

		@Override
		protected void deliverResponse(String response) {
			listener.onSuccess(response, url, actionId);
		}

		private static String describe(VolleyError error) {
			String msg = error.getClass().getSimpleName();
			if (error.networkResponse != null) {
				msg += " HTTP " + error.networkResponse.statusCode;
			}
			return error.getMessage() != null ? msg + ": " + error.getMessage() : msg;
		}
	}
}
