/*
 * Shows the user's saved bank cards and lets them add or edit one. onCreate first asks for device
 * info, and only if that succeeds requests the card list. The response is stored in the shared
 * BankcardManagerUtil singleton, which setView reads either to fill the ListView or to show the
 * probe layout with its bouncing device image. Tapping a row opens the update screen and the add
 * button opens the card reader; returning from either re-renders from the singleton. setAnimation
 * must run before any setView call, because setView starts deviceAnimation.
 */
package cn.com.privador.android.payment.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.privador.android.payment.common.AppConfig;
import cn.com.privador.android.payment.common.SuperOnClickListener;
import cn.com.privador.android.payment.common.TitleBarManager;
import cn.com.privador.android.payment.common.domain.BankCardInfo;
import cn.com.privador.android.payment.common.util.BankcardManagerUtil;
import cn.com.privador.android.payment.common.util.PaymentUtil;
import cn.com.privador.android.payment.common.util.ResourceUtil;
import cn.com.privador.android.payment.device.GetSnAndPnListener;
import cn.com.privador.android.payment.device.utils.BankcardUtils;
import cn.com.privador.android.payment.device.utils.BankiconUtils;
import cn.com.privador.android.payment.device.utils.ToolUtils;

import com.android.http.RequestManager;

import java.util.List;

import org.json.JSONObject;

public class BankCardListActivity extends BaseActivity {
	/**
	 * Lets anonymous listeners reach the activity as a Context and a result target, where this
	 * would mean the listener itself.
	 */
	private BankCardListActivity mInstance = this;
	private ImageView deviceImageView;
	private View devBackgroundView;
	private ListView listView;
	private View probeView;
	private View bindView;
	private BankCardAdapter adapter;
	private TranslateAnimation deviceAnimation;

	/**
	 * Runs once device info arrives; a parsed result containing "ERROR" goes to the failure
	 * handler and no card list request is sent.
	 */
	private GetSnAndPnListener getSnAndPnListener = new GetSnAndPnListener() {

		@Override
		public void onGetSnAndPnResult(JSONObject jsonObject) {
			dismissDialog();
			if (PaymentUtil.getInstance().parseDeviceInfo(jsonObject).contains("ERROR")) {
				PaymentUtil.getInstance().parseDeviceInfoFailed(mInstance);
			} else {
				buildSearchCardlistMessage();
			}
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initView must come first because setAnimation and setClickListener use the views it
		// looks up.
		initView();
		setAnimation();
		setClickListener();
		PaymentUtil.getInstance().getDeviceInfo(mInstance, getSnAndPnListener);
	}

	private void initView() {
		setContentView(ResourceUtil.getLayoutId("R.layout.activity_bankcardlist"));
		// Inflated with no parent so the title bar can host it as its right-hand view.
		bindView = LayoutInflater.from(mInstance).inflate(ResourceUtil.getLayoutId("R.layout.bankcard_list_add"), null);
		TitleBarManager.create(mInstance).setLeftButton().setRightView(bindView).setTitle(ResourceUtil.getStringById(mInstance, "R.string.bankcard_manage")).show();
		probeView = findViewById(ResourceUtil.getId("R.id.probe_layout"));
		devBackgroundView = findViewById(ResourceUtil.getId("R.id.devbackground_view"));
		deviceImageView = (ImageView) findViewById(ResourceUtil.getId("R.id.dev_image"));
		listView = (ListView) findViewById(ResourceUtil.getId("R.id.listView"));
		// Stays hidden until the list request finishes and setView decides what to show.
		probeView.setVisibility(View.GONE);
		bindView.setOnClickListener(new SuperOnClickListener(mInstance, "增加银行卡") {
			@Override
			public void onClick(View v) {
				super.onClick(v);
				Intent intent = new Intent(mInstance, ReadCardActivity.class);
				// Request code 12 is handled in onActivityResult by redrawing the list from the
				// singleton.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("bankcardManager", true);
				startActivityForResult(intent, 12);
			}
		});
	}

	private void buildSearchCardlistMessage() {
		RequestManager.RequestListener requestListener = new RequestManager.RequestListener() {

			@Override
			public void onSuccess(String result, String method, int nextPageFlag) {
				dismissDialog();
				// Stores the parsed list in the singleton with the flag false; setView and the
				// adapter read it back from there.
				BankcardManagerUtil.getInstance().addList(mInstance, result, false);
				setView();
			}

			@Override
			public void onError(String resultCode, String method, int nextPageFlag) {
				dismissDialog();
				showToast(ResourceUtil.getAppStringById(mInstance, "R.string.network_error"));
				// Even on a network error the view is redrawn, so any list the singleton already
				// holds is shown, or the probe view if it is empty.
				setView();
			}

			@Override
			public void onRequest() {
				showDialog(ResourceUtil.getStringById(mInstance, "R.string.loading_bankcard_list"));
			}
		};

		// The returned request handle goes into the inherited mLoadControler field.
		mLoadControler = PaymentUtil.getInstance().buildSearchCardlistMessage(this, requestListener);
	}

	private void setView() {
		// Any exception while reading the list is treated like an empty list and shows the probe
		// view.
		try {
			if (BankcardManagerUtil.getInstance().getBankcardListLen() == 0) {
				probeView.setVisibility(View.VISIBLE);
				deviceAnimation.startNow();
			} else {
				probeView.setVisibility(View.GONE);
				// A fresh adapter is built over the singleton's list on every call, so edits made
				// on other screens appear after returning.
				adapter = new BankCardAdapter(mInstance, BankcardManagerUtil.getInstance().getBankcardList());
				listView.setAdapter(adapter);
			}
		} catch (Exception e) {
			probeView.setVisibility(View.VISIBLE);
			deviceAnimation.startNow();
		}
	}

	private void setClickListener() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row's position is also sent as cardIndex, so the update screen refers to the
				// same slot; request code 13.
				BankCardInfo cardInfo = (BankCardInfo) parent.getAdapter().getItem(position);
				Intent intent = new Intent(mInstance, BankcardUpdateActivity.class);
				intent.putExtra("cardInfo", cardInfo);
				intent.putExtra("cardIndex", position);
				startActivityForResult(intent, 13);
			}

		});
	}

	private void setAnimation() {
		// X stays fixed and Y moves relative to the parent's height, from -8.5% to +12.5%; in an
		// 800 px parent that is -68 px to +100 px.
		deviceAnimation = new MyTranslateAnimation(devBackgroundView, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -0.085f, Animation.RELATIVE_TO_PARENT, 0.125f);
		deviceAnimation.setDuration(1500);
		deviceAnimation.setRepeatCount(Animation.INFINITE);
		deviceAnimation.setRepeatMode(Animation.REVERSE);
		// Each 1500 ms sweep reverses forever, and the first one waits a further 1500 ms.
		deviceAnimation.setStartOffset(1500);
		// Only attaches the animation to the image; setView's startNow call begins it.
		deviceImageView.setAnimation(deviceAnimation);
	}

	/**
	 * A translate animation that also redraws a second view on each frame.
	 */
	private final class MyTranslateAnimation extends TranslateAnimation {
		private View backgroundView;

		public MyTranslateAnimation(View view, int fromXType, float fromXValue, int toXType, float toXValue, int fromYType, float fromYValue, int toYType, float toYValue) {
			super(fromXType, fromXValue, toXType, toXValue, fromYType, fromYValue, toYType, toYValue);
			backgroundView = view;
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			super.applyTransformation(interpolatedTime, t);
			// Redraws the background view on every frame so it keeps up with the moving image.
			backgroundView.postInvalidate();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The result code is ignored, so the list is redrawn even when the child screen was
		// cancelled.
		if(12 == requestCode || 13 == requestCode ) {
			setView();
		}
	}

	private class BankCardAdapter extends ArrayAdapter<BankCardInfo> {
		private LayoutInflater layoutInflater;

		public BankCardAdapter(Context context, List<BankCardInfo> objects) {
			super(context, 0, objects);
			layoutInflater = LayoutInflater.from(context);
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View layout = convertView;
			// Recycles the row view and inflates the item layout only when there is none to reuse.
			if (convertView == null) {
				layout = layoutInflater.inflate(ResourceUtil.getLayoutId("R.layout.bankcard_list_item"), null);
			}
			LinearLayout cardBg = (LinearLayout) layout.findViewById(ResourceUtil.getId("R.id.card_background"));
			TextView banknameText = (TextView) layout.findViewById(ResourceUtil.getId("R.id.bankname_text"));
			TextView banknoText = (TextView) layout.findViewById(ResourceUtil.getId("R.id.bankno_text"));
			TextView bankstatusText = (TextView) layout.findViewById(ResourceUtil.getId("R.id.bankstatus_text"));
			BankCardInfo bankCardInfo = getItem(position);
			String account = bankCardInfo.getCardNo();
			String bankName = bankCardInfo.getCardName();
			// The status line is always hidden in this list.
			bankstatusText.setVisibility(View.GONE);
			// A name that fails the pattern or is empty is shown as the unnamed-card label.
			if (!bankName.matches("^[\\p{Alnum}\\P{Alnum}]*$") || TextUtils.isEmpty(bankName)) {
				bankName = "未命名卡";
			}
			// When isBCNUnValid returns false, the sixteen-eights placeholder is used both to
			// choose the background and as the masked number.
			if (!ToolUtils.isBCNUnValid(account)) {
				account = "8888888888888888";
			}
			// When APP_SP is "17", only two backgrounds are possible; otherwise BankiconUtils
			// picks one from the account number.
			if ("17".equals(AppConfig.APP_SP)) {
				if (BankcardUtils.isCNCBNumber(account)) {
					// 中信卡
					cardBg.setBackgroundResource(ResourceUtil.getDrawableId("R.drawable.bankicon_small_zhongxin"));
				} else {
					// 非中信卡，一律显示为银联卡
					cardBg.setBackgroundResource(ResourceUtil.getDrawableId("R.drawable.bankicon_small_yinlian"));
				}
			} else {
				cardBg.setBackgroundResource(BankiconUtils.getCardBg(account, false));
			}
			// The number is shown masked by getBankNoWithStar.
			banknoText.setText(ToolUtils.getBankNoWithStar(account));
			banknameText.setText(bankName);
			return layout;
		}
	}
}
