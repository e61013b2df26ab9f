/*
 * Feeds BankcardManagerUtil.addList packed reply messages built with MessagePackeManager, then
 * checks the shared card list and the host screen. A success reply carrying one card record fills
 * the list and leaves the activity open. A reply with another code leaves the list empty, shows
 * the description and code in a toast and finishes the activity. The list lives in a singleton, so
 * each test clears it first.
 */
package cn.com.privador.android.payment.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.com.privador.android.payment.activity.BaseActivity;
import cn.com.privador.android.payment.common.message.MessagePackeManager;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BankcardManagerUtilTest {

	/**
	 * An empty subclass that Robolectric builds and starts as the activity addList works on.
	 */
	public static class Host extends BaseActivity {
	}

	@Test
	public void cardListReplyFillsTheList() {
		Host activity = Robolectric.buildActivity(Host.class).setup().get();
		BankcardManagerUtil.getInstance().clearCardsList();
		// Each field is preceded by its length in two digits: a 16-digit number, two 4-character
		// texts and a 6-digit number.
		String record = "16" + "6222021234567890" + "04" + "借记卡A" + "04" + "工商银行" + "06" + "622202";
		// The whole record is then prefixed with its length in three digits, here 2+16+2+4+2+4+2+6
		// = 38, giving "038".
		BankcardManagerUtil.getInstance().addList(activity, reply("0000", "1成功", String.format("%03d", record.length()) + record), true);
		assertEquals(1, BankcardManagerUtil.getInstance().getBankcardListLen());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void replyWithAnErrorCodeIsShownAndClosesTheScreen() {
		Host activity = Robolectric.buildActivity(Host.class).setup().get();
		BankcardManagerUtil.getInstance().clearCardsList();
		BankcardManagerUtil.getInstance().addList(activity, reply("0099", "1未绑定银行卡", null), true);
		assertEquals(0, BankcardManagerUtil.getInstance().getBankcardListLen());
		// The toast drops the first character of respCodeDes and appends the code in parentheses,
		// so "1未绑定银行卡" with "0099" becomes "未绑定银行卡(0099)".
		assertEquals("未绑定银行卡(0099)", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	private static String reply(String respCode, String respCodeDes, String additionData) {
		Map<String, Object> fields = new HashMap<String, Object>();
		fields.put("msgType", "0017");
		fields.put("respCode", respCode);
		fields.put("respCodeDes", respCodeDes);
		if (additionData != null) {
			fields.put("additionData", additionData);
		}
		// The field map is packed into a message string by a MessagePackeManager constructed with
		// null.
		return new MessagePackeManager(null).buildMessage(fields);
	}
}
