package com.unionpay.mobile.android.resource;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Stand-in for the UnionPay plug-in's ResourceManager: the plug-in's own images are not here, so it
 * finds the drawable among the app's resources, or none.
 */
public class ResourceManager {

	private static ResourceManager instance;
	private final Context context;

	private ResourceManager(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized ResourceManager getInstance(Context context) {
		if (instance == null) {
			instance = new ResourceManager(context);
		}
		return instance;
	}

	public Drawable getDrawable(int id) {
		try {
			return context.getResources().getDrawable(id);
		} catch (RuntimeException e) {
			return null;
		}
	}
}
