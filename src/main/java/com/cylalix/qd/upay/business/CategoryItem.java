package com.cylalix.qd.upay.business;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** One category of the catalogue and its services ("businesses"). */
public class CategoryItem {

	private List<BusinessItem> businessList = new ArrayList<BusinessItem>();

	public CategoryItem(JSONObject json) throws JSONException {
		JSONArray businesses = json.getJSONArray("businesses");
		for (int i = 0; i < businesses.length(); i++) {
			businessList.add(new BusinessItem(businesses.getJSONObject(i)));
		}
	}

	public List<BusinessItem> getBusinessList() {
		return businessList;
	}
}
