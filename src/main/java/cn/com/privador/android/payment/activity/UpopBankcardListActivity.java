/*
 * Lists signed bank cards parsed from the "upopBankcardList" extra and lets the user pick one to
 * pay with. onCreate turns each parsed map into a CardInfo, and BankCardAdapter shows the cards
 * with the card number and phone masked. An empty list shows a toast and closes the screen.
 * Tapping a card stores its signId in PayCommonInfo and starts UpopSendValidCodeActivity for a
 * result. When that activity returns the OK code, or the shared AppConfig.RESULT_CODE is already
 * OK, this screen forwards the code and closes.
 */
package cn.com.privador.android.payment.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.privador.android.payment.R;
import cn.com.privador.android.payment.common.AppConfig;
import cn.com.privador.android.payment.common.TitleBarManager;
import cn.com.privador.android.payment.common.domain.PayCommonInfo;
import cn.com.privador.android.payment.common.message.MessageRequestUtil;
import cn.com.privador.android.payment.common.util.ResourceUtil;
import cn.com.privador.android.payment.common.util.SystemUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 *银行卡列表
 * */
public class UpopBankcardListActivity extends BaseActivity {

	private ListView mListView;
	private BankCardAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// This must come first because mListView is used further down in onCreate.
		initView();
		
		String banklist = getIntent().getStringExtra("upopBankcardList");
		List<Map<String, Object>> cardList = MessageRequestUtil.getIntance(this).SearchCardlistParse49Domain(banklist);
		List<CardInfo> cardInfoList = new ArrayList<CardInfo>();
		// Each map supplies cardNo, signId and phone, which are cast to String.
		int len = cardList.size();
		if(len!=0){
			for (int i = 0; i < len; i++) {
				Map<String, Object> info = cardList.get(i);
				CardInfo card = new CardInfo();
				card.cardNo = (String) info.get("cardNo");
				card.signId = (String) info.get("signId");
				card.phone = (String) info.get("phone");
				cardInfoList.add(card);
			}
			// The adapter is set only when there is at least one card.
			adapter = new BankCardAdapter(mInstance, cardInfoList);
			mListView.setAdapter(adapter);
		}else{
			// With zero cards the screen finishes, but the item listener below is still attached
			// to a list that has no adapter items.
			showToast("无签约银行卡");
			finish();
		}	
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tapped item is read back from the list's adapter, which is the
				// BankCardAdapter holding CardInfo objects.
				Adapter adapter = parent.getAdapter();
				CardInfo info = (CardInfo) adapter.getItem(position);
				Intent intent = new Intent(mInstance, UpopSendValidCodeActivity.class);
				intent.putExtra("cardNo", info.cardNo);
				intent.putExtra("phone", info.phone);
				// The signId is not added to the intent. It reaches later steps only through
				// shared PayCommonInfo, so it must be set before the next screen starts.
				PayCommonInfo.setSignID(info.signId);
				// Request code 11 is not checked in onActivityResult.
				startActivityForResult(intent, 11);
			}
		});
	}

	private void initView() {
		setContentView(ResourceUtil.getLayoutId("R.layout.upop_bankcardlist_activity"));
		mListView = (ListView) findViewById(R.id.listview);
		TitleBarManager.create(mInstance).setLeftButton().setTitle("银行卡列表");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Either condition closes this screen and passes resultCode up. For example, a child that
		// returns a non-OK code while AppConfig.RESULT_CODE is already OK (as
		// TransferPayResultActivity sets it) still makes this screen finish, forwarding that
		// non-OK code.
		if(AppConfig.RESULTOK_CODE == resultCode || AppConfig.RESULT_CODE == AppConfig.RESULTOK_CODE){
			setResult(resultCode);
			finish();
		}
	}

	
	/**
	 * A layout resource of 0 is passed because getView inflates the rows itself.
	 */
	private class BankCardAdapter extends ArrayAdapter<CardInfo> {

		private LayoutInflater layoutInflater;

		public BankCardAdapter(Context context, List<CardInfo> objects) {
			super(context, 0, objects);
			layoutInflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View layout;
			// A recycled row is reused when one is given; a new row is inflated without a parent.
			if (convertView == null) {
				layout = layoutInflater.inflate(ResourceUtil.getLayoutId("R.layout.upop_bankcardlist_item"), null);
			} else {
				layout = convertView;
			}		

			TextView banknameText = (TextView) layout.findViewById(R.id.bankcard_no);
			TextView phoneNumberView = (TextView) layout.findViewById(R.id.phone_number);
			CardInfo bankCardInfo = (CardInfo) getItem(position);
			banknameText.setText(SystemUtil.getBankNoWithStar(bankCardInfo.cardNo));
			phoneNumberView.setText(SystemUtil.getPhoneNumberWithStar(bankCardInfo.phone));
			return layout;
		}

	}

	/**
	 * A plain holder for the three strings that are read from each parsed card map.
	 */
	class CardInfo {
		String cardNo;
		String signId;
		String phone;
	}


}
