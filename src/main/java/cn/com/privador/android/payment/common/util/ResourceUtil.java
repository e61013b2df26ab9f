/*
 * Resolves resource ids by name at runtime through getIdentifier in the context's own package, so
 * code can refer to resources without compiled R constants. The typed getters use the Context
 * stored by init and return 0 until init has run; getStringById takes its own Context instead.
 */
package cn.com.privador.android.payment.common.util;

import android.content.Context;

/**
 * 按名称取资源："R.type.name"或不带前缀的name，在应用包中用getIdentifier查找，找不到时为0
 */
public class ResourceUtil {
	private static Context mContext;

	public static void init(Context context) {
		// Keeps the application context when there is one, so the static field doesn't hold an
		// Activity.
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	private static int getIdentifier(Context context, String name, String type) {
		if (context == null || name == null) {
			return 0;
		}
		// "R.string.app_name" -> "app_name"
		String resName = name.startsWith("R.") ? name.substring(name.lastIndexOf('.') + 1) : name;
		return context.getResources().getIdentifier(resName, type, context.getPackageName());
	}

	public static int getLayoutId(String name) {
		return getIdentifier(mContext, name, "layout");
	}

	public static int getId(String name) {
		return getIdentifier(mContext, name, "id");
	}

	public static int getDrawableId(String name) {
		return getIdentifier(mContext, name, "drawable");
	}

	public static int getStringId(String name) {
		return getIdentifier(mContext, name, "string");
	}

	public static int getAnimId(String name) {
		return getIdentifier(mContext, name, "anim");
	}

	public static int getColorId(String name) {
		return getIdentifier(mContext, name, "color");
	}

	public static int getRawId(String name) {
		return getIdentifier(mContext, name, "raw");
	}

	public static int getStyleId(String name) {
		return getIdentifier(mContext, name, "style");
	}

	/**
	 * 取字符串资源，找不到时返回""
	 */
	public static String getStringById(Context context, String name) {
		int id = getIdentifier(context, name, "string");
		// An id of 0 means not found, which gives "" instead of an exception.
		return id == 0 ? "" : context.getString(id);
	}

	/**
	 * 从应用的Context取字符串资源
	 */
	public static String getAppStringById(Context context, String name) {
		return getStringById(context.getApplicationContext(), name);
	}
}
