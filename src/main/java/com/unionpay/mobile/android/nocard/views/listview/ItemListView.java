/*
 * A vertical list that turns a list of CardEntry objects into one tappable row each. reload
 * creates the inner adapter and calls buildItems, which clears the layout and adds one ItemView
 * per entry. Each row gets its position as its tag and a background chosen by where it sits in the
 * list. Row listeners call back into notifyItemClick and notifyItemDelete, which hand the tagged
 * position to the ItemListener.
 */
package com.unionpay.mobile.android.nocard.views.listview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.unionpay.mobile.android.global.UiConstants;
import com.unionpay.mobile.android.model.CardEntry;
import com.unionpay.mobile.android.utils.DrawableUtils;

import java.util.List;

public final class ItemListView extends LinearLayout {
	private static final int DEFAULT_HEIGHT = UiConstants.ITEM_HEIGHT;

	private static final int COLOR_NORM = -787971;
	private static final int COLOR_PRESS = -12607521;

	private Context context = null;

	private List<CardEntry> items = null;
	private ItemAdapter adapter = null;

	/**
	 * -1 means the row height falls back to DEFAULT_HEIGHT.
	 */
	private int itemHeight = -1;

	ItemListener listener = null;

	public ItemListView(Context context, List<CardEntry> cards, ItemListener l) {
		super(context);

		this.context = context;
		this.items = cards;
		listener = l;

		setOrientation(LinearLayout.VERTICAL);
	}

	// Called by the row listeners; the row's tag holds its position.
	final void notifyItemClick(View view) {
		if (listener != null) {
			listener.onItemClick((Integer) view.getTag());
		}
	}

	/**
	 * Like notifyItemClick, it reports the position stored in the row's tag.
	 */
	final void notifyItemDelete(View view) {
		if (listener != null) {
			listener.onItemDelete((Integer) view.getTag());
		}
	}

	/**
	 * Requires the adapter, so call reload first; a direct call before any reload has a null
	 * adapter.
	 */
	public final void buildItems() {
		removeAllViews();

		int count = adapter.getCount();

		int height = (itemHeight == -1) ? DEFAULT_HEIGHT : itemHeight;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, height);

		for (int i = 0; i < count; i++) {
			// A null convertView makes getView build a new ItemView on every rebuild.
			View item = adapter.getView(i, null, null);

			item.setOnClickListener(new RowClickListener(this));

			addView(item, params);

			Drawable drawablePress = null;
			Drawable drawableNorm = null;

			// A lone row uses the round drawables. Otherwise the first, last and middle rows get
			// gradients with different second arguments; for three rows, i=0 uses 3, i=1 uses 0
			// and i=2 uses 12.
			if (count == 1) {
				drawableNorm = DrawableUtils.createRoundDrawable(true);
				drawablePress = DrawableUtils.createRoundDrawable(false);
			} else if (i == 0) {
				drawableNorm = DrawableUtils.createGradientDrawable(COLOR_NORM, 3);
				drawablePress = DrawableUtils.createGradientDrawable(COLOR_PRESS, 3);

			} else if (i == (count - 1)) {
				drawableNorm = DrawableUtils.createGradientDrawable(COLOR_NORM, 12);
				drawablePress = DrawableUtils.createGradientDrawable(COLOR_PRESS, 12);
			} else {
				drawableNorm = DrawableUtils.createGradientDrawable(COLOR_NORM, 0);
				drawablePress = DrawableUtils.createGradientDrawable(COLOR_PRESS, 0);
			}

			item.setBackgroundDrawable(DrawableUtils.createStateDrawable(drawableNorm, drawablePress));
		}
	}

	private List<Drawable> drawables = null;
	private Drawable defaultDrawable = null;
	private Drawable selectedDrawable = null;

	/**
	 * Clears the default and selected drawables; only the first element of the list is used later.
	 */
	public final void setDrawables(List<Drawable> drawables) {
		this.defaultDrawable = null;
		this.drawables = drawables;
		this.selectedDrawable = null;
	}

	public final void reload() {
		if (adapter == null) {
			adapter = new ItemAdapter();
		}
		buildItems();
	}

	final class ItemAdapter extends BaseAdapter {
		@Override
		public final int getCount() {
			// Null or empty items give 0 rows.
			if (items != null && items.size() > 0) {
				return items.size();
			}
			return 0;
		}

		@Override
		public final Object getItem(int position) {
			return null;
		}

		@Override
		public final long getItemId(int position) {
			return 0;
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			if (parent != null) {
				parent.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
			}

			View rowView = null;

			if (convertView == null) {
				Drawable iconDrawable = null;
				// Only entries whose type is 0 get an icon, and only when drawables are set.
				if ((items.get(position).getType() == 0) && (drawables != null))
					iconDrawable = drawables.get(0);

				ItemView row = new ItemView(context, defaultDrawable, iconDrawable, selectedDrawable);
				rowView = row;
				row.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
			} else {
				rowView = convertView;
			}

			// The tag is the position that notifyItemClick and notifyItemDelete later read.
			rowView.setTag(Integer.valueOf(position));

			ItemView row = (ItemView) rowView;
			row.setText(items.get(position).getTitle());
			row.setActionListener(new RowActionListener(this));
			row.setPosition(position);

			return rowView;
		}
	}

	public interface ItemListener {
		public abstract void onItemClick(int position);

		public abstract void onItemDelete(int position);
	}

}
