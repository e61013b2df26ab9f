package com.unionpay.mobile.android.nocard.views.listview;

import android.view.View;

/**
 * Stand-in for the UnionPay plug-in's RowActionListener: a row's delete button tells the list holding the
 * row (the button's tag) which row to delete.
 */
public class RowActionListener implements View.OnClickListener {

	public RowActionListener(ItemListView.ItemAdapter adapter) {
	}

	@Override
	public void onClick(View button) {
		View row = (View) button.getTag();
		if (row.getParent() instanceof ItemListView) {
			((ItemListView) row.getParent()).notifyItemDelete(row);
		}
	}
}
