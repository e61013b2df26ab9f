package com.android.http;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the RequestMap of the android-volley-manager library (not served by any registry): the text
 * and file parts of a multipart/form-data upload.
 */
public class RequestMap {

	final Map<String, String> texts = new LinkedHashMap<String, String>();
	final Map<String, File> files = new LinkedHashMap<String, File>();

	public void put(String key, String value) {
		if (key != null && value != null) {
			texts.put(key, value);
		}
	}

	public void put(String key, File file) {
		if (key != null && file != null) {
			files.put(key, file);
		}
	}
}
