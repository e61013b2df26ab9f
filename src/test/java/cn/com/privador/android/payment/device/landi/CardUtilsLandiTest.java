/*
 * Drives the Landi reader through LandiMPOSBlockImpl and CardUtilsLandi against ReaderCard, and
 * checks results by redoing the reader's cryptography with the test's own triple-DES helper. Calls
 * that block until the reader answers run on a single worker thread. Meanwhile the test thread
 * keeps idling the main looper, where those answers arrive, so they get delivered. Sign-in reports
 * through a Handler on that looper instead, and the test waits for it by polling an
 * AtomicReference. Each test opens the device before its other calls, and tearDown clears the card
 * and stops the worker.
 */
package cn.com.privador.android.payment.device.landi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.com.privador.android.payment.Configs;
import cn.com.privador.android.payment.device.landi.impl.LandiMPOSBlockImpl;

import com.landicorp.mpos.util.ByteUtils;
import com.landicorp.robert.comm.api.DeviceInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import standin.ReaderCard;

/**
 * The Landi Bluetooth reader (1007/1008) as ReadCardActivity drives it through LandiMPOSBlockImpl: sign-in
 * loads the working keys, then a swipe gives the SN/PN, the track under the track key and the PIN block.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CardUtilsLandiTest {
	/**
	 * Double-length 16-byte keys, written as two 8-byte halves; des3 turns each into a 24-byte key
	 * by repeating the first half.
	 */
	private static final byte[] PIK = ByteUtils.hex2byte("1111111111111111" + "2222222222222222");
	private static final byte[] TDK = ByteUtils.hex2byte("3333333333333333" + "4444444444444444");
	private static final byte[] MAK = ByteUtils.hex2byte("5555555555555555" + "6666666666666666");

	/**
	 * One thread, so worker calls run one at a time in the order submitted; shutdownNow in
	 * tearDown interrupts anything still running there.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();

	@After
	public void tearDown() {
		ReaderCard.clear();
		worker.shutdownNow();
	}

	@Test
	public void signInThenSwipeGivesSnTrackAndPinBlock() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		final LandiMPOSBlock landi = LandiMPOSBlockImpl.getInstance(app);
		// The open runs on the worker because it blocks until the reader answers, and the answer
		// is expected to be 9000.
		assertEquals("9000", onWorker(new Callable<String>() {
			public String call() {
				return landi.openDevice(new DeviceInfo("M35", "00:11:22:33:44:55", DeviceInfo.DevChannel.BLUETOOTH));
			}
		}));

		final AtomicReference<Object> signed = new AtomicReference<Object>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Only msg.what is kept; await reads it and resets the reference to null, so the
				// second sign-in is waited for afresh rather than seeing the first answer.
				signed.set(msg.what);
			}
		};
		// a PIN key whose check value does not match: sign-in fails (what 1)
		CardUtilsLandi.signIn(app, handler, enc(PIK), enc(TDK), enc(MAK), "00000000", kcv(TDK), kcv(MAK));
		// The mismatching PIN key check value must be rejected before the second sign-in, which
		// carries all three correct check values and is expected to report 6.
		assertEquals(1, await(signed));
		CardUtilsLandi.signIn(app, handler, enc(PIK), enc(TDK), enc(MAK), kcv(PIK), kcv(TDK), kcv(MAK));
		assertEquals(6, await(signed));

		// With no IC data the card is read as a swipe, as type 00 below confirms; 2812 reappears
		// in the track after the D separator and 123456 in the PIN block.
		ReaderCard.set("6222020200112233445", "2812", null, "123456");
		JSONObject card = onWorker(new Callable<JSONObject>() {
			public JSONObject call() throws Exception {
				return CardUtilsLandi.getCardCipher(landi, "1000");
			}
		});
		assertEquals("9000", card.getString("state"));
		assertEquals("00", card.getString("type"));
		assertEquals("LDM35000001", card.getString("sn"));
		assertEquals("LDPN0000001", card.getString("pn"));
		// mData = "02" + byte length + track 2 under the track key, then the PIN block
		String mData = card.getString("mData");
		// 0x18 is 24 bytes, so the 48 hex digits from index 4 to 52 are the encrypted track and
		// the 16 after them the encrypted PIN block.
		assertEquals("0218", mData.substring(0, 4));
		assertEquals("6222020200112233445D28122010000000000FFFFFFFFFFF",
				ByteUtils.byte2hex(des3(TDK, ByteUtils.hex2byte(mData.substring(4, 52)), false)));
		// ANSI X9.8: 06 123456 FF.. XOR 0000 + the 12 PAN digits before the check digit
		byte[] pin = des3(PIK, ByteUtils.hex2byte(mData.substring(52)), false);
		// Digits 6 to 18 of 6222020200112233445 are 020011223344; XOR with this block after
		// decrypting undoes the mixing, leaving the clear PIN block.
		byte[] acct = ByteUtils.hex2byte("0000" + "020011223344");
		for (int i = 0; i < 8; i++) {
			pin[i] ^= acct[i];
		}
		assertEquals("06123456FFFFFFFF", ByteUtils.byte2hex(pin));

		// no card in the reader: the wait times out and the state carries code 3
		ReaderCard.clear();
		JSONObject none = onWorker(new Callable<JSONObject>() {
			public JSONObject call() throws Exception {
				return CardUtilsLandi.getCardCipher(landi, "1000");
			}
		});
		assertEquals("0003", none.getString("state"));
		assertTrue(!none.has("mData"));
	}

	@Test
	public void theIssuersTag91GoesToTheCardEvenWhenAnEarlierElementHoldsItsBytes() throws Exception {
		// The same instance the other test uses, opened again; the answer to the open is not
		// checked here.
		final LandiMPOSBlock landi = LandiMPOSBlockImpl.getInstance(RuntimeEnvironment.getApplication());
		onWorker(new Callable<String>() {
			public String call() {
				return landi.openDevice(new DeviceInfo("M35", "00:11:22:33:44:55", DeviceInfo.DevChannel.BLUETOOTH));
			}
		});
		// Logging is on only for this call, so the text sent to the card reaches ShadowLog;
		// finally switches it off again even if the call throws.
		Configs.loggable = true;
		try {
			onWorker(new Callable<String>() {
				public String call() throws Exception {
					// A 72 template of six bytes whose content holds the bytes 91 0A, then a real
					// tag 91 with length 0x0A, ten bytes; only the latter may be sent to the card.
					return CardUtilsLandi.inputDCData(landi, "7206" + "8604910A0000" + "910A" + "11223344556677883030", "00");
				}
			});
		} finally {
			Configs.loggable = false;
		}
		List<String> sent = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CardUtilsLandi")) {
			if (item.msg.startsWith("inputDcData:")) {
				sent.add(item.msg);
			}
		}
		// Exactly one send is expected: a fixed prefix followed by the ten value bytes of the
		// outer tag 91, not the lookalike bytes inside the template.
		assertEquals(Arrays.asList("inputDcData:008200000a" + "11223344556677883030"), sent);
	}

	/** The working key under the readers' master key, hex, as the check-in delivers it. */
	private static String enc(byte[] key) throws Exception {
		// Encrypts under ReaderCard.MASTER_KEY, the form signIn receives, so the reader can
		// recover the plain working key.
		return ByteUtils.byte2hex(des3(ByteUtils.hex2byte(ReaderCard.MASTER_KEY), key, true));
	}

	private static String kcv(byte[] key) throws Exception {
		// Check value: eight zero bytes encrypted under the key, keeping the first four bytes,
		// that is the first 8 hex digits.
		return ByteUtils.byte2hex(des3(key, new byte[8], true)).substring(0, 8);
	}

	private static byte[] des3(byte[] key16, byte[] data, boolean encrypt) throws Exception {
		// Key layout K1 K2 K1: copyOf pads to 24 bytes and arraycopy puts the first 8 bytes into
		// the last slot. With NoPadding, data must be a multiple of 8 bytes.
		byte[] k = Arrays.copyOf(key16, 24);
		System.arraycopy(key16, 0, k, 16, 8);
		Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
		c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(k, "DESede"));
		return c.doFinal(data);
	}

	/** LandiMPOSBlockImpl blocks its caller until the reader's answer reaches the main thread: run it aside. */
	private <T> T onWorker(Callable<T> call) throws Exception {
		Future<T> f = worker.submit(call);
		// Waits up to 15 seconds, idling the main looper every 10 ms so the reader's answer is
		// delivered and the worker can return; f.get then throws a TimeoutException if the call
		// still has not finished after one more second.
		long end = System.currentTimeMillis() + 15000;
		while (!f.isDone() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return f.get(1, java.util.concurrent.TimeUnit.SECONDS);
	}

	private static Object await(AtomicReference<Object> r) throws InterruptedException {
		// Polls for up to 10 seconds; the assertion fails with its message if no sign-in answer
		// arrived in that time.
		long end = System.currentTimeMillis() + 10000;
		while (r.get() == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertNotNull("no answer from the reader", r.get());
		return r.getAndSet(null);
	}
}
