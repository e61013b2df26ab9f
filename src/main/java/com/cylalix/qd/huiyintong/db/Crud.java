/*
 * Wraps BaseBeanServiceImpl for RecordItem rows. Each method builds a fresh service, but all of
 * them share the single helper and database. The delete and update methods turn row counts into
 * booleans and log the outcome.
 */
package com.cylalix.qd.huiyintong.db;

import android.content.Context;
import android.util.Log;

import java.util.List;

public class Crud {
	private static final String TAG = "Crud";
	public Context context;

	public Crud(Context context) {
		this.context = context;
	}

	/**
	 * Store a record
	 */
	public void saveAndUpdate(RecordItem ri) {
		BaseBeanServiceImpl bs = new BaseBeanServiceImpl(context);
		// Updates the existing row and inserts only when none matched.
		if (bs.update(ri, false) <= 0) {
			bs.create(ri, false);
		}

	}

	/**
	 * Get all records
	 */
	public List<RecordItem> getRecordItems() {
		// The raw type lets the service's List<BaseBean> be returned as List<RecordItem>.
		BaseBeanService service = new BaseBeanServiceImpl(context);
		List<RecordItem> items = service.readAll(
				RecordItem.class, false);
		return items;
	}

	/**
	 * Delete a record
	 */
	public boolean deleteOptions(RecordItem ri) {
		// True only when at least one row with this record's mid was deleted.
		boolean ret = false;
		BaseBeanService bs = new BaseBeanServiceImpl(context);
		int delete = bs.delete(ri.getMid(),ri.getClass());
		if (delete > 0) {
			Log.v(TAG, "删除成功！");
			ret = true;
		} else {
			Log.v(TAG, "删除失败！");
		}
		return ret;
	}

	/**
	 * update a record
	 */
	public boolean updateOptions(RecordItem ri) {
		// True only when at least one row with this record's mid was updated; nothing is inserted
		// when no row matches.
		boolean ret = false;
		BaseBeanService<BaseBean> bs = new BaseBeanServiceImpl(context);
		int update = bs.update(ri, false);
		if (update > 0) {
			Log.v(TAG, "更新成功！");
			ret = true;
		} else {
			Log.v(TAG, "更新失败！");
		}
		return ret;
	}

}
