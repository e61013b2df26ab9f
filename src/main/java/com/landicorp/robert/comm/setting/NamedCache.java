/*
 * Keeps values in one static map shared by every instance, split into areas by the instance's
 * name, so two caches with the same name see the same entries.
 */
package com.landicorp.robert.comm.setting;

import java.util.HashMap;
import java.util.Map;

/**
 * 按名称分区的进程内缓存，保存各设备的通信参数
 */
public class NamedCache<T> {
	private static final Map<String, Map<String, Object>> STORE = new HashMap<String, Map<String, Object>>();
	private final String name;

	public NamedCache(String name) {
		this.name = name;
	}

	@SuppressWarnings("unchecked")
	public T load(String key) {
		// Every access locks the shared map, which also covers the inner area maps because they
		// are reached only through it.
		synchronized (STORE) {
			Map<String, Object> area = STORE.get(name);
			// The cast is unchecked: a value saved under the same name with another type fails
			// only where the caller uses it.
			return area == null ? null : (T) area.get(key);
		}
	}

	public boolean save(String key, T value) {
		if (key == null) {
			// A null key is refused with false; a null value is stored, and load then returns null
			// just as for a missing key.
			return false;
		}
		synchronized (STORE) {
			Map<String, Object> area = STORE.get(name);
			if (area == null) {
				area = new HashMap<String, Object>();
				STORE.put(name, area);
			}
			area.put(key, value);
		}
		return true;
	}
}
