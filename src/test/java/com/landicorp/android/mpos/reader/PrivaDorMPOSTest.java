package com.landicorp.android.mpos.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.landicorp.android.mpos.reader.model.InputPinParameter;
import com.landicorp.mpos.reader.BasicReaderListeners;
import com.landicorp.mpos.reader.model.MPosDeviceInfo;
import com.landicorp.mpos.util.ByteUtils;
import com.landicorp.robert.comm.api.DeviceInfo;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.ReaderCard;

/** Reader commands from the facade down to the stand-in reader and back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PrivaDorMPOSTest {
	private static final byte[] PIK = ByteUtils.hex2byte("1111111111111111" + "2222222222222222");
	private static final byte[] TDK = ByteUtils.hex2byte("3333333333333333" + "4444444444444444");

	@After
	public void clearCard() {
		ReaderCard.clear();
	}

	@Test
	public void signInThenReadCardAndPinAndSerialNumber() throws Exception {
		PrivaDorMPOS mpos = PrivaDorMPOS.getInstance(RuntimeEnvironment.getApplication());
		final AtomicReference<Object> r = new AtomicReference<Object>();
		mpos.openDevice(new DeviceInfo("M35", "00:11:22:33:44:55", DeviceInfo.DevChannel.BLUETOOTH),
				new BasicReaderListeners.OpenDeviceListener() {
					public void openSucc() {
						r.set("open");
					}

					public void openFail() {
						r.set("fail");
					}
				});
		assertEquals("open", await(r));

		// a key whose check value does not match is refused
		byte[] wrong = underMaster(PIK);
		wrong[19] ^= 1;
		mpos.loadPinKey((byte) 0, wrong, pinKeyListener(r));
		assertEquals(0x6983, await(r));
		mpos.loadPinKey((byte) 0, underMaster(PIK), pinKeyListener(r));
		assertEquals("ok", await(r));
		mpos.loadTrackKey((byte) 0, underMaster(TDK), new BasicReaderListeners.LoadTrackKeyListener() {
			public void onLoadTrackKeySucc() {
				r.set("ok");
			}

			public void onError(int code, String desc) {
				r.set(code);
			}
		});
		assertEquals("ok", await(r));

		mpos.getDeviceInfo(new BasicReaderListeners.GetDeviceInfoListener() {
			public void onGetDeviceInfoSucc(MPosDeviceInfo info) {
				r.set(info.deviceSN + "/" + info.clientSN);
			}

			public void onError(int code, String desc) {
				r.set(code);
			}
		});
		assertEquals("LDM35000001/LDPN0000001", await(r));

		ReaderCard.set("6222020200112233445", "2812", null, "123456");
		InputPinParameter p = new InputPinParameter();
		p.setAmount("000000001000");
		p.setTimeout(60);
		mpos.inputPinAndGegetTrack(p, new InputPinAndGegetTrackListener() {
			public void onInputPinAndGetTrackSucc(String track1, String track2, String track3, String pinBlock) {
				r.set(new String[] { track2, pinBlock });
			}

			public void onError(int code, String desc) {
				r.set(code);
			}
		});
		String[] got = (String[]) await(r);
		assertEquals("6222020200112233445D28122010000000000FFFFFFFFFFF",
				ByteUtils.byte2hex(des3(TDK, ByteUtils.hex2byte(got[0]), false)));
		// ANSI X9.8: 06 123456 FF.. XOR 0000 + the 12 PAN digits before the check digit
		byte[] clear = des3(PIK, ByteUtils.hex2byte(got[1]), false);
		byte[] acct = ByteUtils.hex2byte("0000" + "020011223344");
		for (int i = 0; i < 8; i++) {
			clear[i] ^= acct[i];
		}
		assertEquals("06123456FFFFFFFF", ByteUtils.byte2hex(clear));

		// no card in the reader: the wait times out (code 3)
		ReaderCard.clear();
		mpos.waitingCard(BasicReaderListeners.WaitCardType.MAGNETIC_IC_CARD, "000000001000", "swipe", 30,
				new BasicReaderListeners.WaitingCardListener() {
					public void onWaitingCardSucc(BasicReaderListeners.CardType type) {
						r.set(type);
					}

					public void onError(int code, String desc) {
						r.set(code);
					}
				});
		assertEquals(3, await(r));
	}

	private static BasicReaderListeners.LoadPinKeyListener pinKeyListener(final AtomicReference<Object> r) {
		return new BasicReaderListeners.LoadPinKeyListener() {
			public void onLoadPinKeySucc() {
				r.set("ok");
			}

			public void onError(int code, String desc) {
				r.set(code);
			}
		};
	}

	/** Key under the readers' master key followed by its 4-byte check value, as the check-in delivers it. */
	private static byte[] underMaster(byte[] key) throws Exception {
		byte[] enc = des3(ByteUtils.hex2byte(ReaderCard.MASTER_KEY), key, true);
		byte[] kcv = des3(key, new byte[8], true);
		byte[] out = Arrays.copyOf(enc, 20);
		System.arraycopy(kcv, 0, out, 16, 4);
		return out;
	}

	private static byte[] des3(byte[] key16, byte[] data, boolean encrypt) throws Exception {
		byte[] k = Arrays.copyOf(key16, 24);
		System.arraycopy(key16, 0, k, 16, 8);
		Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
		c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(k, "DESede"));
		return c.doFinal(data);
	}

	/** Runs the main looper until a callback has set r, and takes the value. */
	private static Object await(AtomicReference<Object> r) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (r.get() == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertNotNull("no answer from the reader", r.get());
		return r.getAndSet(null);
	}
}
