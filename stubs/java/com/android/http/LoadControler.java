package com.android.http;

/**
 * Stand-in for the LoadControler of the android-volley-manager library (not served by any registry):
 * the handle of a request in flight.
 */
public interface LoadControler {

	void cancel();
}
