// Stands in for the android-volley-manager request handle (minimal declaration for the common layer;
// the network area's full com.android.http replaces it).
package com.android.http;

public interface LoadControler {
	void cancel();
}
