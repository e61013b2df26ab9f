package com.loopj.android.http;

import android.os.Handler;
import android.os.Looper;

import org.apache.http.Header;

import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Stand-in for loopj's AsyncHttpResponseHandler in the patched form the code overrides: onSuccess with the
 * byte count, onFailure(Throwable, String), then onFinish. Callbacks run on the looper of the thread that created the
 * handler, or on the worker thread when it has none. A status outside 2xx is a failure.
 */
public class AsyncHttpResponseHandler {

	private final Handler handler;

	public AsyncHttpResponseHandler() {
		Looper looper = Looper.myLooper();
		handler = looper != null ? new Handler(looper) : null;
	}

	protected void onSuccess(int statusCode, Header[] headers, byte[] responseBody, long bytesWritten) {
	}

	public void onFailure(Throwable error, String content) {
	}

	public void onFinish() {
	}

	/**
	 * Only onSuccess or onFailure, then onFinish, are ever called, where loopj's handler also
	 * calls onStart before the request goes out.
	 */
	void sendResponse(final int statusCode, final Header[] headers, final byte[] body, final Throwable error) {
		Runnable callback = new Runnable() {
			@Override
			public void run() {
				if (error == null && statusCode >= 200 && statusCode < 300) {
					onSuccess(statusCode, headers, body, body.length);
				} else {
					onFailure(error != null ? error : new IOException("HTTP " + statusCode),
							body == null ? null : new String(body, Charset.forName("UTF-8")));
				}
				onFinish();
			}
		};
		if (handler != null) {
			handler.post(callback);
		} else {
			callback.run();
		}
	}
}
