/*
 * The cache is a file plus a version string in SharedPManager, written together only after a
 * fetched catalogue parses, so a cached copy and its recorded version stay in step. Control passes
 * through the ReadVersion and ReadBusinessFromRemote callbacks into show, which may finish inside
 * a ReadIcon callback.
 */
package com.cylalix.privador.sdpapi;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.cylalix.privador.sdpmanager.impls.ReadBusinessFromRemote;
import com.cylalix.privador.sdpmanager.impls.ReadIcon;
import com.cylalix.privador.sdpmanager.impls.ReadVersion;
import com.cylalix.privador.sdpmanager.interfaces.IDataParser;
import com.cylalix.qd.upay.business.BusinessItem;
import com.cylalix.qd.upay.business.CategoryItem;
import com.cylalix.qd.upay.business.SharedPManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the service catalogue: asks the server for the catalogue's version; when it is the cached one,
 * the cached copy is shown, else the catalogue is fetched, cached with its version, and shown once its
 * icons are cached. When the server can't be reached the cached copy is shown; offline, only the cache
 * is read. The handler gets MSG_START first, then MSG_BUSINESSES (getBusinesses() holds the catalogue),
 * or MSG_NO_CATALOGUE / MSG_EMPTY_CATALOGUE.
 */
public class SDPApi {

	private static final String TAG = "SDPApi";

	public static final int MSG_START = 2001;
	public static final int MSG_BUSINESSES = 2004;
	/** Neither the server nor the cache has the catalogue. */
	public static final int MSG_NO_CATALOGUE = 3001;
	/** The catalogue is unreadable or holds no service. */
	public static final int MSG_EMPTY_CATALOGUE = 3002;

	private static final Charset UTF8 = Charset.forName("UTF-8");

	private final Context context;
	private final SdpBuilder builder;
	private final Handler handler;
	/**
	 * Replaced by show whenever a catalogue parses, so before the handler hears of a result it may
	 * still hold an earlier catalogue or be empty.
	 */
	private List<CategoryItem> businesses = new ArrayList<CategoryItem>();

	public SDPApi(Context context, SdpBuilder builder, Handler handler) {
		this.context = context;
		this.builder = builder;
		this.handler = handler;
	}

	public List<CategoryItem> getBusinesses() {
		return businesses;
	}

	public void startProcess() {
		handler.sendEmptyMessage(MSG_START);
		// The cache is read on the calling thread before any network step, and that one copy
		// serves the offline path and every fallback below.
		final String cached = readCache();
		if (builder.isOffline) {
			show(cached);
			return;
		}
		new ReadVersion(url(builder.checkVerBaseUrl, "version"), new IDataParser() {
			@Override
			public void parseData(String data) {
				String version = null;
				try {
					// Any reply without a string "version", including a null reply, leaves version
					// null and forces a full fetch.
					version = new JSONObject(data).getString("version");
				} catch (Exception e) {
					Log.d(TAG, "no version: " + data);
				}
				// The cache is used only when it exists and the server's version equals the one
				// stored at the last successful write; for example, server "7" against stored "7"
				// shows the cache without fetching.
				if (cached != null && version != null
						&& version.equals(SharedPManager.getJsonVersion(context, versionKey()))) {
					show(cached);
				} else {
					readCatalogue(cached);
				}
			}
		}).ReadBusiness();
	}

	private void readCatalogue(final String cached) {
		new ReadBusinessFromRemote(url(builder.businessBaseUrl, "businesses"), new IDataParser() {
			@Override
			public void parseData(String data) {
				// A null reply means the fetch failed. The cached copy, possibly null, is shown
				// instead, and nothing is written.
				if (data == null) {
					show(cached);
				} else if (show(data)) {
					writeCache(data);
				}
			}
		}).ReadBusiness();
	}

	/** Parses the catalogue, caches its icons, then tells the handler; false if it was unreadable. */
	private boolean show(String json) {
		if (json == null) {
			handler.sendEmptyMessage(MSG_NO_CATALOGUE);
			return false;
		}
		List<CategoryItem> categories = new ArrayList<CategoryItem>();
		List<String> iconUrls = new ArrayList<String>();
		try {
			JSONArray array = new JSONObject(json).getJSONArray("categories");
			for (int i = 0; i < array.length(); i++) {
				CategoryItem category = new CategoryItem(array.getJSONObject(i));
				for (BusinessItem item : category.getBusinessList()) {
					// Only icons given as http or https addresses are handed to ReadIcon; other
					// values are not cached here.
					if (item.getIcon().startsWith("http")) {
						iconUrls.add(item.getIcon());
					}
				}
				categories.add(category);
			}
		} catch (JSONException e) {
			Log.d(TAG, "bad catalogue", e);
			handler.sendEmptyMessage(MSG_EMPTY_CATALOGUE);
			return false;
		}
		// Set before the handler hears anything, so getBusinesses is current when MSG_BUSINESSES
		// arrives.
		businesses = categories;
		if (categories.isEmpty()) {
			handler.sendEmptyMessage(MSG_EMPTY_CATALOGUE);
		} else if (iconUrls.isEmpty()) {
			handler.sendEmptyMessage(MSG_BUSINESSES);
		} else {
			// MSG_BUSINESSES waits until ReadIcon calls back, whatever data it passes.
			new ReadIcon(context, builder.iconCacheName, iconUrls, builder.isSdcardCache, new IDataParser() {
				@Override
				public void parseData(String data) {
					handler.sendEmptyMessage(MSG_BUSINESSES);
				}
			}).ReadBusiness();
		}
		// True even while icons are still loading, so the catalogue is cached without waiting for
		// them.
		return true;
	}

	private String url(String base, String name) {
		// Every builder value is URL-encoded, and null values become empty parameters rather than
		// the text "null"; a businessName of "a b" is sent as name=a+b.
		return base + name + "?name=" + encode(builder.businessName) + "&sp=" + encode(builder.sp) + "&city="
				+ encode(builder.city) + "&merchantId=" + encode(builder.merchantID);
	}

	private static String encode(String value) {
		try {
			return value == null ? "" : URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported by the platform, so this branch is not reached in
			// practice.
			throw new IllegalStateException(e);
		}
	}

	private String versionKey() {
		// Name plus city keys both the stored version and the cache file, so each name and city
		// pair has its own cache.
		return builder.businessName + builder.city;
	}

	/** The cached catalogue lies beside its icons, in the folder ReadIcon uses. */
	private File cacheFile() {
		File root = builder.isSdcardCache ? Environment.getExternalStorageDirectory() : context.getFilesDir();
		return new File(new File(root, builder.iconCacheName), builder.businessName + builder.city);
	}

	private String readCache() {
		File file = cacheFile();
		if (!file.isFile()) {
			return null;
		}
		try {
			FileInputStream in = new FileInputStream(file);
			// Sized from the file length, and the loop below fills it across short reads; if the
			// file shrinks in the meantime, only what was read is used.
			byte[] data = new byte[(int) file.length()];
			int read = 0;
			for (int n; read < data.length && (n = in.read(data, read, data.length - read)) > 0;) {
				read += n;
			}
			in.close();
			return new String(data, 0, read, UTF8);
		} catch (IOException e) {
			Log.d(TAG, "no cache", e);
			return null;
		}
	}

	private void writeCache(String json) {
		File file = cacheFile();
		// Creates the folder if ReadIcon has not already done so. The result is ignored, so a
		// failure shows up as an IOException below.
		file.getParentFile().mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(file);
			out.write(json.getBytes(UTF8));
			out.close();
			// The version is recorded only after the file is written, so a failed write keeps the
			// old version. A catalogue without "version" stores "", which matches only an empty
			// server version.
			SharedPManager.setJsonVersion(context, versionKey(), new JSONObject(json).optString("version"));
		} catch (IOException e) {
			Log.d(TAG, "not cached", e);
		} catch (JSONException e) {
			Log.d(TAG, "not cached", e);
		}
	}
}
