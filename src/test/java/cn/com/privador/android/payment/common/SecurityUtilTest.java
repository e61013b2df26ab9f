/*
 * Checks that SecurityUtil's encoding agrees with EncodeUtils and is used for stored passwords.
 * The first test round-trips a JSON string and compares the result with EncodeUtils' bind-type
 * output and with the default-key methods. The second stores a password through AccountUtil, then
 * reads the raw preference value to confirm it is not kept as plain text.
 */
package cn.com.privador.android.payment.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import cn.com.privador.android.payment.common.util.AccountUtil;

import com.cylalix.qd.encode.EncodeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SecurityUtilTest {

	@Test
	public void encodeAndDecodeGoThroughEncodeUtilsBothWays() {
		String info = "{\"USER_ID\":\"u1\",\"USER_NICKNAME\":\"收银员\"}";
		String encoded = SecurityUtil.encode(info);
		// The output must be uppercase hex whose length is a multiple of 16 hex characters, that
		// is a whole number of 8-byte units. The Chinese nickname checks that multibyte text
		// survives the round trip.
		assertTrue(encoded.matches("[0-9A-F]+"));
		assertEquals(0, encoded.length() % 16);
		assertEquals(info, SecurityUtil.decode(encoded));
		assertEquals(encoded, EncodeUtils.encodeDataFromText(info, EncodeUtils.BIND_TYPE));
		// the two keys differ
		assertNotEquals(encoded, SecurityUtil.encodeDefault(info));
		// Decoding with the default key must not give back the original text, so reading with the
		// wrong key does not pass unnoticed.
		assertNotEquals(info, SecurityUtil.decodeDefault(encoded));
	}

	@Test
	public void storedLoginPasswordIsEncodedAndReadBack() {
		Context context = RuntimeEnvironment.getApplication();
		AccountUtil.getInstance().rememberInfo(context, AccountUtil.PASSWORD, "pass1234");
		// Reads the default SharedPreferences directly, not through AccountUtil, to see what is
		// actually stored under the PASSWORD key.
		String stored = PreferenceManager.getDefaultSharedPreferences(context).getString(AccountUtil.PASSWORD, "");
		assertFalse(stored.contains("pass1234"));
		assertEquals("pass1234", AccountUtil.getInstance().getInfoString(context, AccountUtil.PASSWORD));
	}
}
