package com.cylalix.qd.upay.business;

import org.json.JSONObject;

/**
 * One service of the catalogue: its id, name, icon (URL or drawable name), version, where its app is
 * downloaded, the app's package and class to start, and the pay methods it takes.
 */
public class BusinessItem {

	private String businessId;
	private String name;
	private String icon;
	private String version;
	private String downUrl;
	private String packageName;
	private String className;
	private String paymethod;

	public BusinessItem(JSONObject json) {
		businessId = json.optString("businessId");
		name = json.optString("name");
		icon = json.optString("icon");
		version = json.optString("version");
		downUrl = json.optString("downUrl");
		packageName = json.optString("packageName");
		className = json.optString("className");
		paymethod = json.optString("paymethod");
	}

	public String getBusinessId() {
		return businessId;
	}

	public String getName() {
		return name;
	}

	public String getIcon() {
		return icon;
	}

	public String getVersion() {
		return version;
	}

	public String getDownUrl() {
		return downUrl;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getClassName() {
		return className;
	}

	public String getPaymethod() {
		return paymethod;
	}
}
