/*
 * Holds one shared, in-memory list of the user's bank cards for the whole process. addList parses
 * a server response into BankCardInfo entries and appends them, while the other methods read,
 * clear or remove entries on that same list. Nothing here is synchronized.
 */
package cn.com.privador.android.payment.common.util;

import cn.com.privador.android.payment.activity.BaseActivity;
import cn.com.privador.android.payment.common.domain.BankCardInfo;
import cn.com.privador.android.payment.common.message.MessageRequestUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BankcardManagerUtil {

	private static BankcardManagerUtil mInstance = new BankcardManagerUtil();
	private ArrayList<BankCardInfo> mCardsList = new ArrayList<BankCardInfo>();

	public static BankcardManagerUtil getInstance() {
		return mInstance;
	}

	public void clearCardsList() {
		mCardsList.clear();
	}

	/**
	 * Returns the live list, not a copy, so changes a caller makes are seen by every other user of
	 * the singleton.
	 */
	public ArrayList<BankCardInfo> getBankcardList() {
		return mCardsList;
	}

	public int getBankcardListLen() {
		return mCardsList.size();
	}

	public void add(BankCardInfo cardInfo) {
		try {
			mCardsList.add(cardInfo);
		} catch (Exception e) {

		}
	}

	public void delete(int cardIndex) {
		try {
			// An out-of-range index throws inside remove and is swallowed, which leaves the list
			// unchanged.
			mCardsList.remove(cardIndex);
		}catch (Exception e)
		{

		}
	}

	public void addList(BaseActivity activity ,String response , boolean isFinish)
	{
		// Any parse or cast error is swallowed, which keeps whatever cards were appended before
		// it.
		try {
			Map<String, Object> message = MessageRequestUtil.getIntance(activity).parseResponse(response);
			// Only this code leads to cards being added. Cards are appended rather than replacing
			// earlier ones, so call clearCardsList first to avoid duplicates.
			if("0000".equals(message.get("respCode"))){
				BankCardInfo cardInfo;
				String  additionData = (String) message.get("additionData");
				List<Map<String, Object>> cardList = MessageRequestUtil.getIntance(activity).SearchCardlistParse48Domain(additionData);
				int cardListLen = cardList.size();
				for(int i = 0 ; i < cardListLen ; i++)
				{
					Map<String, Object> map = cardList.get(i);
					cardInfo = new BankCardInfo((String)map.get("cardNo"),(String) map.get("cardName"),(String) map.get("bankName"),(String)map.get("cardBin"));
					BankcardManagerUtil.getInstance().add(cardInfo);
				}
			}else
			{
				// Any other code is toasted, and when isFinish is set the activity is closed as
				// well.
				if(isFinish)
				{
					SystemUtil.toastResult(activity, message);
					activity.finish();
				}else
				{
					SystemUtil.toastResult(activity, message);
				}
			}
		}catch (Exception e)
		{

		}
	}
}
