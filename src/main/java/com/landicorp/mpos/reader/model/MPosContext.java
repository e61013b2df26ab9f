/*
 * Keeps one process-wide Context in a static field; setContext must run before anything calls
 * getContext, which returns null until then.
 */
package com.landicorp.mpos.reader.model;

import android.content.Context;

/**
 * 读卡器库所用的应用上下文
 */
public final class MPosContext {
	private static Context context;

	private MPosContext() {
	}

	public static void setContext(Context ctx) {
		context = ctx;
	}

	public static Context getContext() {
		return context;
	}
}
