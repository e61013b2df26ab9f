/*
 * Shows a list of strings in a dialog as a pop-up picker and reports the tapped row to a listener.
 * Callers get an instance from createDialog, call init with an array or a list plus a listener,
 * optionally call setCancelable, and then call show. Without init the list has no adapter and
 * shows nothing. A tap first dismisses the dialog, then passes the row's position and text to the
 * listener.
 */
package cn.com.privador.android.payment.common.util;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SpinnerUtil {

	private Context context;

	private LayoutInflater inflater;

	private Dialog dialog;

	private ListView listView;

	private boolean cancel = true;

	protected SpinnerUtil(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		// The style, layout and view id are all looked up by name through ResourceUtil.
		dialog = new Dialog(context, ResourceUtil.getStyleId("R.style.dialog_style"));

		View v = inflater.inflate(ResourceUtil.getLayoutId("R.layout.com_spinner_dialog"), null);

		listView = (ListView) v.findViewById(ResourceUtil.getId("R.id.listView"));
		dialog.setContentView(v);
		setCancelable(true);
	}

	public static SpinnerUtil createDialog(Context context) {
		return new SpinnerUtil(context);
	}

	public SpinnerUtil init(String[] array, OnSpinnerSelectListener listener) {
		List<String> mList = new ArrayList<String>();
		// A null or empty array becomes an empty list, so the adapter always gets a non-null list.
		if (array != null && array.length > 0) {
			mList = Arrays.asList(array);
		}
		init(mList, listener);
		return this;
	}

	public SpinnerUtil init(List<String> mList, OnSpinnerSelectListener listener) {
		initListView(listener, mList);
		return this;
	}

	private void setAdapter(List<String> mList) {
		ListAdapter adapter = new SpinnerListAdapter(context, mList);
		listView.setAdapter(adapter);
	}

	private void initListView(final OnSpinnerSelectListener listener, final List<String> mList) {
		setAdapter(mList);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (dialog != null) {
					dialog.dismiss();
				}
				Adapter adapter = parent.getAdapter();
				// The cast holds because the only adapter set is a SpinnerListAdapter of strings.
				String value = (String) adapter.getItem(position);
				listener.OnSpinnerSelected(position, value);
			}
		});
	}

	/**
	 * The flag is only stored here and applied to the dialog in show, so a change after show takes
	 * effect on the next show.
	 */
	public SpinnerUtil setCancelable(boolean cal) {
		this.cancel = cal;

		return this;
	}

	public void show() {
		dialog.setCancelable(cancel);
		dialog.show();
	}

	private class SpinnerListAdapter extends ArrayAdapter<String> {

		private LayoutInflater inflater;

		public SpinnerListAdapter(Context context, List<String> mList) {
			super(context, 0, mList);
			inflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call and convertView is never reused. The item
			// layout's root must be a TextView, or the cast fails.
			TextView tv = (TextView) inflater.inflate(ResourceUtil.getLayoutId("R.layout.com_spinner_dialog_item"), null);
			String strValue = this.getItem(position);

			tv.setText(strValue);

			return tv;
		}
	}

	public interface OnSpinnerSelectListener {
		public void OnSpinnerSelected(int position, String value);
	}

}
