package com.unionpay.mobile.android.nocard.views.listview;

import android.view.View;

/** Stand-in for the UnionPay plug-in's RowClickListener: a tapped row tells its list. */
public class RowClickListener implements View.OnClickListener {

	private final ItemListView list;

	public RowClickListener(ItemListView list) {
		this.list = list;
	}

	@Override
	public void onClick(View row) {
		list.notifyItemClick(row);
	}
}
