/*
 * A horizontal card picker: it inflates a layout holding a step gallery, two arrow views and a
 * position label, and fills the gallery with one view per BankCardInfo. Arrow clicks and
 * setCurrentItem only change currentIndex and post message 1, which calls gallery.setSelection.
 * The gallery then reports the selection through onItemSelected, which posts message 0 carrying
 * the selected card. Message 0 sets arrow visibility and the label from currentIndex and
 * totalCount, then passes the card to the listener. A setBankCardGallery call must come first,
 * because totalCount is set only there.
 */
package cn.com.privador.android.payment.activity.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.privador.android.payment.common.AppConfig;
import cn.com.privador.android.payment.common.domain.BankCardInfo;
import cn.com.privador.android.payment.common.util.ResourceUtil;
import cn.com.privador.android.payment.common.util.TraceLogUtil;
import cn.com.privador.android.payment.device.utils.BankcardUtils;
import cn.com.privador.android.payment.device.utils.BankiconUtils;
import cn.com.privador.android.payment.device.utils.ToolUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.WeakHashMap;

/**
 * 银行卡选择Gallery
 */
public class BankCardGallery extends RelativeLayout implements View.OnClickListener,
		AdapterView.OnItemSelectedListener {

	private View leftView;
	private View rightView;
	private TextView indexText;
	private BankcardStepGallery gallery;

	private BankCardGalleryAdapter adapter;

	/**
	 * Number of items in the gallery, read right after each setAdapter; it stays 0 until
	 * setBankCardGallery runs.
	 */
	private int totalCount = 0;
	/**
	 * Zero-based position of the selected card; arrow clicks, setCurrentItem and the gallery's own
	 * selection events all write it.
	 */
	private int currentIndex = 0;

	private OnBankCardSelectListener listener;

	public BankCardGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The layout and ids are looked up by name through ResourceUtil.
		LayoutInflater.from(context).inflate(
				ResourceUtil.getLayoutId("R.layout.bankcard_gallery"), this);
		leftView = findViewById(ResourceUtil.getId("R.id.left_layout"));
		rightView = findViewById(ResourceUtil.getId("R.id.right_layout"));
		indexText = (TextView) findViewById(ResourceUtil.getId("R.id.index_text"));
		gallery = (BankcardStepGallery) findViewById(ResourceUtil.getId("R.id.gallery"));

		// 初始化左右视图状态

		leftView.setVisibility(8);
		rightView.setVisibility(8);
		leftView.setOnClickListener(this);
		rightView.setOnClickListener(this);
		gallery.setOnItemSelectedListener(this);

	}

	/**
	 * Sets the listener, builds a new adapter over the list and caches its count. Passing isShow
	 * false hides the index label, and nothing here shows it again.
	 */
	public void setBankCardGallery(List<BankCardInfo> bandcardlist,
			OnBankCardSelectListener li, boolean isShow) {
		listener = li;
		adapter = new BankCardGalleryAdapter(getContext(), bandcardlist);
		gallery.setAdapter(adapter);
		totalCount = gallery.getCount();
		if (!isShow) {
			indexText.setVisibility(8);
		}
	}

	/**
	 * Same as the three-argument form, but keeps the current listener and the label's visibility.
	 */
	public void setBankCardGallery(List<BankCardInfo> bandcardlist) {

		adapter = new BankCardGalleryAdapter(getContext(), bandcardlist);
		gallery.setAdapter(adapter);
		totalCount = gallery.getCount();
	}

	/**
	 * The selection goes through the handler, so the gallery triggers onItemSelected and the
	 * listener, not this method.
	 */
	public void setCurrentItem(int index) {
		currentIndex = index;
		// 初始化视图状态
		handler.sendEmptyMessage(1);
	}

	/**
	 * 左右键的监听
	 */
	public void onClick(View v) {
		// The left arrow moves the index up and the right one moves it down. Message 0 shows the
		// left arrow only when not on the last card and the right only when not on the first, so
		// the visible arrows keep the index in range.
		if (leftView == v) {
			currentIndex++;
		} else if (rightView == v) {
			currentIndex--;
		}
		handler.sendEmptyMessage(1);
	}

	/**
	 * Gallery选择监听
	 */
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Takes the gallery's position, so the arrows and the label follow swipes as well as
		// clicks.
		currentIndex = position;
		// 如果别的地方调用了selected了也会进入这个方法
		BankCardInfo bankCardInfo = null;
		try {
			bankCardInfo = (BankCardInfo) parent.getAdapter()
					.getItem(position);
		} catch (Exception e) {
			TraceLogUtil.logException(e.toString());
			e.printStackTrace();
		}

		// If getItem failed, the card stays null; message 0 still sets the arrows but shows 0/0
		// and skips the listener.
		Message msg = handler.obtainMessage(0, bankCardInfo);
		handler.sendMessage(msg);
	}

	public void onNothingSelected(AdapterView<?> parent) {
		// adapter 没有对象
	}

	

	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:

				// With 3 cards, index 0 shows only the left arrow, index 2 only the right, and
				// index 1 both.
				if (totalCount <= 1) {
					// 当无对象或一个时不显示箭头
					leftView.setVisibility(View.INVISIBLE);
					rightView.setVisibility(View.INVISIBLE);
				} else {
					if (currentIndex == 0) {
						// 第一个
						leftView.setVisibility(View.VISIBLE);
						rightView.setVisibility(View.INVISIBLE);
					} else if (currentIndex == (totalCount - 1)) {
						// 最后一个
						leftView.setVisibility(View.INVISIBLE);
						rightView.setVisibility(View.VISIBLE);
					} else {
						leftView.setVisibility(View.VISIBLE);
						rightView.setVisibility(View.VISIBLE);
					}
				}

				if (msg.obj != null) {
					BankCardInfo dto = (BankCardInfo) msg.obj;
					// The label counts from 1: currentIndex 1 of 3 shows 当前卡:2/3.
					indexText.setText("当前卡:" + (currentIndex + 1) + "/"
							+ totalCount);
					if (listener != null) {
						listener.onBankcardSelect(currentIndex, dto);
					}
				} else {
					indexText.setText("当前卡:0/0");
				}
				break;
			// setSelection makes the gallery call back into onItemSelected, which posts message 0.
			case 1:
				gallery.setSelection(currentIndex);
				break;
			default:
				break;
			}
		};
	};

	public interface OnBankCardSelectListener {

		void onBankcardSelect(int pos, BankCardInfo bandCardInfo);

	}

	class BankCardGalleryAdapter extends ArrayAdapter<BankCardInfo> {

		public HashMap<String, Bitmap> map = new HashMap<String, Bitmap>();
		public List<String> urlsList = new ArrayList<String>();

		private LayoutInflater mInflater;
		private Context context;
		/**
		 * Caches each inflated item view by position, so getView reuses it instead of convertView.
		 * Because it is a WeakHashMap, an entry may vanish and the view is then inflated again.
		 */
		WeakHashMap<Integer, View> mapView = new WeakHashMap<Integer, View>();

		public BankCardGalleryAdapter(Context context,
				List<BankCardInfo> objects) {
			super(context, 0, objects);
			mInflater = LayoutInflater.from(context);
			this.context = context;

		}

		@Override
		public View getView(int index, View convertView, ViewGroup parent) {

			BankCardInfo bankCardInfo = null;
			try {
				bankCardInfo = (BankCardInfo) getItem(index);
			} catch (Exception e) {
				TraceLogUtil.logException(e.toString());
				e.printStackTrace();
				// When the item cannot be read, an empty layout is returned so the gallery still
				// gets a view.
				return new LinearLayout(context);
			}
			View view = mapView.get(index);
			if (view == null) {
				view = mInflater.inflate(
						ResourceUtil.getLayoutId("R.layout.bankcard_gallery_item"), null);
				// 设置视图状态

				TextView bankNameTxt = (TextView) view.findViewById(ResourceUtil
						.getId("R.id.gallery_bankname"));
				TextView bankNumTxt = (TextView) view.findViewById(ResourceUtil
						.getId("R.id.gallery_banknum"));
				TextView bankStatusTxt = (TextView) view.findViewById(ResourceUtil
						.getId("R.id.bankstatus_text"));

				String bankName = bankCardInfo.getCardName();
				String bankNum = bankCardInfo.getCardNo();

				// The class joins alphanumeric and non-alphanumeric characters, so any non-null
				// name matches and only an empty name is replaced by 未命名卡.
				if (bankName.matches("^[\\p{Alnum}\\P{Alnum}]*$") && !TextUtils.isEmpty(bankName)) {
					
				} else {
					// 非法银行卡卡名
					bankName = "未命名卡";
				}

				// When isBCNUnValid returns false, the fixed sixteen-digit value is used both for
				// display and for choosing the background.
				if (!ToolUtils.isBCNUnValid(bankNum)) {
					bankNum = "8888888888888888";
				}
				
				bankNameTxt.setText(bankName + " ");
				bankNumTxt.setText(ToolUtils.getBankNoWithStar(bankNum));
				bankStatusTxt.setVisibility(View.GONE);
				// When APP_SP equals "17", isCNCBNumber chooses between two drawables; otherwise
				// BankiconUtils supplies the background for the number.
				if ("17".equals(AppConfig.APP_SP)) {
					if (BankcardUtils.isCNCBNumber(bankNum)) {
						view.setBackgroundResource(ResourceUtil
								.getDrawableId("R.drawable.bankicon_zhongxin"));
					} else {
						view.setBackgroundResource(ResourceUtil
								.getDrawableId("R.drawable.bankicon_yinlian"));
					}
				} else {
					int resId = BankiconUtils.getCardBg(bankNum, true);
					view.setBackgroundResource(resId);
				}

				mapView.put(index, view);
			}
			return view;

		}

	}

}
