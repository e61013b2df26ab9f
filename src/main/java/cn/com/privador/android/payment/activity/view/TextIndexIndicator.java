/*
 * A horizontal row of tabs: each title becomes an inflated item view, added with equal weight and
 * with this class as its touch listener. Touching a tab that is not current, or calling
 * setCurrentTab, posts that view to the handler. The handler marks it current, shows its bottom
 * line, hides the others' and tells the listener its index. Subclasses can override getItemView
 * and refreshItemView to change how a tab looks. A listener must be given through
 * setTextIndexIndicator before any tab is selected, because refreAllView calls it directly.
 */
package cn.com.privador.android.payment.activity.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.privador.android.payment.common.util.ResourceUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * 多个Tab在一起
 */
public class TextIndexIndicator extends LinearLayout implements View.OnTouchListener {

	private LayoutInflater inflater;
	private Context context;

	protected List<String> textList = new ArrayList<String>();
	/**
	 * Tabs in the order they were added; a tab's index here is the position passed to the
	 * listener.
	 */
	private List<View> views = new Vector<View>();
	/**
	 * Cached size of views, used as the loop bound and as the total in refreAllView.
	 */
	private int viewLen;
	/**
	 * The tab last marked selected. It is null until the first selection, so the first touch on
	 * any tab selects it.
	 */
	private View curView;

	private OnIndicatorSelectListener listener;

	public TextIndexIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public TextIndexIndicator(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(this.context);
		setOrientation(HORIZONTAL);
		
		// Fills the parent's width so the weighted tabs share it.
		setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		
		setGravity(Gravity.CENTER);
	}

	protected LayoutInflater getInflater() {
		return inflater;
	}

	/**
	 * 以View形式设置指示
	 * 
	 * @param list
	 *            视图列表
	 * @param li
	 *            选中事件
	 */
	protected void setIndexIndicatorByView(List<View> list,
			OnIndicatorSelectListener li) {
		listener = li;

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		// 每个view所要占用的比重
		int len = list.size();
		// Float division: 4 views give each a weight of 0.25, and with 0 views the result is
		// infinite but the loop adds nothing. All the views share this same params object.
		lp.weight = 1.0f / len;

		if (len > 0) {
			for (int i = 0; i < len; i++) {
				View view = (View) list.get(i);
				addToGroupView(lp, view);
			}
		}
		viewLen = views.size();
	}

	private void addToGroupView(LinearLayout.LayoutParams lp, View view) {
		view.setOnTouchListener(this);
		addView(view, lp);
		views.add(view);
	}

	
	/**
	 * 设置第几个Tab为当前Tab
	 * 
	 * @param pnum
	 */
	public void setCurrentTab(int pnum) {
		Message msg = handler.obtainMessage();
		// pnum must be a valid index into views, or get throws; the refresh itself happens later,
		// when the handler runs.
		msg.obj = views.get(pnum);
		handler.sendMessage(msg);
	}

	/**
	 * 更改状态
	 * 
	 * @param selView
	 *            选中的视图
	 */
	private void refreAllView(View selView) {
		curView = selView;
		for (int i = 0; i < viewLen; i++) {
			View view = views.get(i);
			if (curView == view) {
				// The listener fires only for the selected tab, once per refresh, even when
				// setCurrentTab repeats the current tab.
				refreshItemView(view, true, i, viewLen);
				listener.onIndicatorSelect(i);
			} else {
				refreshItemView(view, false, i, viewLen);
			}
		}
	}

	public boolean onTouch(View view, MotionEvent event) {
		boolean flag = false;
		// Returning true consumes touches on the current tab; for other tabs, false lets the event
		// continue while the refresh is posted.
		if (curView == view) {
			flag = true;
		} else {
			// 重绘
			Message msg = handler.obtainMessage();
			msg.obj = view;
			handler.sendMessage(msg);
		}
		return flag;
	}

	/**
	 * 设置按钮组
	 * 
	 * @param titleArray
	 *            按钮的文字
	 * @param li
	 *            选择事件
	 */
	public void setTextIndexIndicator(String[] titleArray,
			OnIndicatorSelectListener li) {
		if(titleArray == null || titleArray.length == 0) {
			// A null or empty array is replaced by two default titles, so the row is never empty.
			titleArray = new String[] {"titleA","titleB"};
		}
		// 初始化各个tab的标题
		List<String> list = new ArrayList<String>();
		for (int i = 0, len = titleArray.length; i < len; i++) {
			list.add(titleArray[i]);
		}
		setTextIndexIndicator(list, li);

	}

	/**
	 * 设置按钮组
	 * 
	 * @param textList
	 *            按钮的文字
	 * @param li
	 *            选择事件
	 */
	public void setTextIndexIndicator(List<String> textList,
			OnIndicatorSelectListener li) {
		// Stored before the items are built, because getItemView reads each title from this field
		// by index.
		this.textList = textList;

		int len = textList.size();
		List<View> list = new Vector<View>();

		if (len > 0) {
			for (int i = 0; i < len; i++) {
				View view = getItemView(getInflater(), i, len);
				list.add(view);
			}
		}
		setIndexIndicatorByView(list, li);
	}

	/**
	 * 重设该Item的状态
	 * 
	 * @param view
	 *            item的视图
	 * @param ifSelect
	 *            是否是选中状态
	 * @param index
	 *            位置
	 * @param total
	 *            一共多少个Item
	 */
	protected void refreshItemView(View view, boolean ifSelect, int index,
			int total) {
		
		View bottom_line = view.findViewById(ResourceUtil.getId("R.id.bottom_line"));
		if (ifSelect) {
			bottom_line.setVisibility(View.VISIBLE);
		} else {
			bottom_line.setVisibility(View.INVISIBLE);
		}

		// 如果是最后一个,则不需要右边边框了
		if (index == total - 1) {
			View right_line = view.findViewById(ResourceUtil.getId("R.id.right_line"));
			right_line.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * 得到Item的样式
	 * 
	 * @param inflater
	 *            LayoutInflater
	 * @param i
	 *            位置
	 * @param len
	 *            共有多少个子项
	 * @return 一个item的样式
	 */
	protected View getItemView(LayoutInflater inflater, int i, int len) {
		View tbView = inflater.inflate(ResourceUtil
				.getLayoutId("R.layout.com_index_indicator_item"), null);
		TextView textView = (TextView) tbView.findViewById(ResourceUtil
				.getId("R.id.indicator_text"));
		textView.setText((String) textList.get(i));
		return tbView;
	}

	/**
	 * 更改视图状态
	 */
	private Handler handler = new Handler() {

		// Every message posted to this handler carries the view to select in obj.
		public void handleMessage(Message msg) {
			refreAllView((View) msg.obj);
		};
	};

	/**
	 * 多按钮选择事件
	 */
	public interface OnIndicatorSelectListener {
		/**
		 * 选在第几个
		 * 
		 * @param position
		 * 
		 */
		void onIndicatorSelect(int position);
	}

}
