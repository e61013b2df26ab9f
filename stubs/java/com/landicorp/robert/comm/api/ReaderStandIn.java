package com.landicorp.robert.comm.api;

import com.landicorp.mpos.util.BERTLV;
import com.landicorp.mpos.util.ByteUtils;
import com.landicorp.mpos.util.TlvUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import standin.ReaderCard;

/**
 * Stand-in for the Landi reader itself (no device here): answers one request (CLA INS P1 P2, 2-byte
 * length, data, Le) with data + SW1 SW2 as the reader library reads it, from the card and PIN that a run
 * sets on standin.ReaderCard. Working keys arrive as 3DES-ECB(MASTER_KEY, key) + 4-byte KCV and are
 * checked; the PIN block is ANSI X9.8 format 0 under the PIN key; track 2 ('=' as 'D', padded with 'F')
 * and the PAN are 3DES-ECB under the track key. Returns null where a reader would answer nothing (no
 * card, no PIN typed): the link reports a timeout.
 */
public final class ReaderStandIn {
	/** The paper of the reader's printer: each printed line's text, as a run reads it. */
	public static final List<String> PRINTED = new java.util.concurrent.CopyOnWriteArrayList<String>();
	static final String DEVICE_SN = "LDM35000001";
	static final String CLIENT_SN = "LDPN0000001";
	private static final Charset ASCII = Charset.forName("US-ASCII");

	private static byte[] pinKey;
	private static byte[] trackKey;
	private static byte[] macKey;
	private static final List<String>[] DOLS = newDols();
	private static final List<BERTLV[]> FLOWS = new ArrayList<BERTLV[]>();

	private ReaderStandIn() {
	}

	@SuppressWarnings("unchecked")
	private static List<String>[] newDols() {
		return new List[] { new ArrayList<String>(), new ArrayList<String>(), new ArrayList<String>() };
	}

	static synchronized byte[] answer(byte[] req) {
		if (req == null || req.length < 7) {
			return sw(0x6700);
		}
		int len = ((req[4] & 0xFF) << 8) | (req[5] & 0xFF);
		if (req.length < 6 + len) {
			return sw(0x6700);
		}
		Hashtable<String, BERTLV> in = TlvUtils.parseTLV(Arrays.copyOfRange(req, 6, 6 + len));
		byte[] raw = Arrays.copyOfRange(req, 6, 6 + len);
		int cmd = ((req[1] & 0xFF) << 16) | ((req[2] & 0xFF) << 8) | (req[3] & 0xFF);
		try {
			switch (cmd & 0xFFFF00) {
			case 0x000400: // device info
				return ok(tlv("FF21", DEVICE_SN.getBytes(ASCII)), tlv("FF76", CLIENT_SN.getBytes(ASCII)),
						tlv("FF1C", new byte[] { 0x08 }), tlv("FF2F", new byte[] { 0x07 }), tlv("FF30", new byte[] { 100 }));
			case 0x000200: // capability
				return ok(tlv("FF2F", new byte[] { 0x07 }));
			case 0x010100: // wait for a card
				if (!ReaderCard.waitForCard()) {
					return null;
				}
				int wanted = in.get("FF4E") == null ? 0x07 : in.get("FF4E").getValueBytes()[0];
				boolean ic = ReaderCard.isIc() && (wanted & 0x02) != 0;
				return ok(tlv("FF4E", new byte[] { (byte) (ic ? 0x02 : 0x01) }));
			case 0x020100: // IC power up
			case 0x020000:
				return sw(ReaderCard.isIc() ? 0x9000 : 0x6A82);
			case 0x030100: // APDU to the card: the stand-in card accepts it
				// Any APDU gets 9000 with no response data, whatever it asks, where a real card
				// answers each command by its content.
				return ReaderCard.isIc() ? ok(tlv("FF4D", new byte[] { (byte) 0x90, 0x00 })) : sw(0x6A82);
			case 0x8A0100: // load a working key
				return loadKey(req[3], raw);
			case 0x8A0200: // MAC
				return macKey == null ? sw(0x6985) : ok(tlv("FF0E", mac(in.get("FF72").getValueBytes())));
			case 0x8A0300: // PIN entry
				return inputPin(in);
			case 0x8A0400: // tracks, plain (P2 0) or under the track key (P2 1)
				return tracks(req[3] != 0);
			case 0x8A0500: // card number, plain (P2 0) or under the track key (P2 1)
				if (!ReaderCard.present()) {
					return null;
				}
				if (req[3] == 0) {
					return ok(tlv("FF03", ReaderCard.pan.getBytes(ASCII)));
				}
				return trackKey == null ? sw(0x6985) : ok(tlv("FF0F", des3(trackKey, padF(ReaderCard.pan), true)));
			case 0x090200: // data typed on the keypad
				if (ReaderCard.keypad == null) {
					return null;
				}
				return ok(tlv("FF31", ReaderCard.keypad.getBytes(ASCII)));
			case 0x810700: // DOL configuration: FF55 type, FF56 count + tags
				return configDol(in);
			case 0x811000: // EMV start
				if (!ReaderCard.isIc()) {
					return ok(tlv("FF71", new byte[] { (byte) 0xFE }));
				}
				return ok(tlv("FF71", new byte[] { (byte) 0xA0 }));
			case 0x811200: // EMV process
				return emvProcess();
			case 0x811300: // continue after cardholder verification: go online with the online DOL
				return ok(tlv("FF71", new byte[] { 0x02 }), tlv("FF56", dol(1)));
			case 0x811400: { // completion with the host's answer
				BERTLV arc = in.get("8A");
				boolean approved = arc != null && Arrays.equals(arc.getValueBytes(), "00".getBytes(ASCII));
				// The card's own decision is not modelled: an ARC of "00" always completes
				// approved and any other value declines, where a real card can still decline after
				// an approving host.
				return ok(tlv("FF71", new byte[] { (byte) (approved ? 0x00 : 0x01) }), tlv("FF56", dol(2)));
			}
			case 0x811500: // EMV stop
				return sw(0x9000);
			case 0x812000: // contactless (e-cash) purchase, approved offline while the e-cash balance 9F79 covers it
				return qpboc(in);
			case 0x812300: // number of offline records, BCD
				return ok(tlv("FF77", ByteUtils.hex2byte(String.format("%04d", FLOWS.size()))));
			case 0x812100: // one offline record
				return (req[3] & 0xFF) < FLOWS.size() ? ok(FLOWS.get(req[3] & 0xFF)) : sw(0x6A83);
			case 0x812200: // delete one offline record
				if ((req[3] & 0xFF) >= FLOWS.size()) {
					return sw(0x6A83);
				}
				FLOWS.remove(req[3] & 0xFF);
				return sw(0x9000);
			case 0x812400: // delete all offline records
				FLOWS.clear();
				return sw(0x9000);
			case 0x0B0300: // print: FF12 holds the lines, each FF14 = align, font, line space, text
				ByteArrayInputStream lines = new ByteArrayInputStream(in.get("FF12").getValueBytes());
				while (lines.available() > 0) {
					byte[] line = TlvUtils.getNextTLV(lines).getValueBytes();
					// Only the text is kept: the align, font and line space bytes are skipped, so
					// nothing here shows how a real printer would lay the line out.
					PRINTED.add(new String(line, 3, line.length - 3, Charset.forName(com.landicorp.mpos.reader.BasicReader.getCharset())));
				}
				return sw(0x9000);
			case 0x040000: // screen, light and beeper commands
			case 0x050000:
			case 0x090000:
			case 0x0A0000:
			case 0x0A0100:
			case 0x000600:
				// These are acknowledged with 9000 without showing, lighting or sounding anything.
				return sw(0x9000);
			default:
				return sw(0x6D00);
			}
		} catch (Exception e) {
			return sw(0x6F00);
		}
	}

	/** Forgets the loaded working keys and DOLs, as a reader does when it is reset. */
	static synchronized void reset() {
		pinKey = null;
		trackKey = null;
		macKey = null;
		for (List<String> d : DOLS) {
			d.clear();
		}
		FLOWS.clear();
	}

	private static byte[] loadKey(byte which, byte[] data) throws Exception {
		// master key index, key id, 16-byte key under the master key, 4-byte KCV
		if (data.length != 22 || data[0] != 0) {
			return sw(0x6A86);
		}
		byte[] key = des3(ByteUtils.hex2byte(ReaderCard.MASTER_KEY), Arrays.copyOfRange(data, 2, 18), false);
		byte[] kcv = Arrays.copyOf(des3(key, new byte[8], true), 4);
		if (!Arrays.equals(kcv, Arrays.copyOfRange(data, 18, 22))) {
			return sw(0x6983);
		}
		if (which == 0x01) {
			trackKey = key;
		} else if (which == 0x02) {
			pinKey = key;
		} else if (which == 0x03) {
			macKey = key;
		} else {
			return sw(0x6A86);
		}
		return sw(0x9000);
	}

	private static byte[] inputPin(Hashtable<String, BERTLV> in) throws Exception {
		if (pinKey == null) {
			return sw(0x6985);
		}
		String pin = ReaderCard.pin;
		BERTLV panTlv = in.get("FF03");
		String pan = panTlv == null ? ReaderCard.pan : new String(panTlv.getValueBytes(), ASCII);
		if (pin == null || pan == null) {
			return null;
		}
		return ok(tlv("FF07", des3(pinKey, pinBlock(pin, pan), true)));
	}

	/** ANSI X9.8 format 0: 0, PIN length, PIN, F padding XOR 0000 + the 12 PAN digits before the check digit. */
	static byte[] pinBlock(String pin, String pan) {
		StringBuilder p = new StringBuilder(String.format("0%X", pin.length())).append(pin);
		while (p.length() < 16) {
			p.append('F');
		}
		String acct = "0000" + pan.substring(pan.length() - 13, pan.length() - 1);
		byte[] a = ByteUtils.hex2byte(p.toString());
		byte[] b = ByteUtils.hex2byte(acct);
		for (int i = 0; i < 8; i++) {
			a[i] ^= b[i];
		}
		return a;
	}

	private static byte[] tracks(boolean cipher) throws Exception {
		if (!ReaderCard.present()) {
			return null;
		}
		String t2 = ReaderCard.track2;
		String t3 = ReaderCard.track3;
		if (!cipher) {
			return ok(tlv("FF0B", new byte[0]), tlv("FF0C", t2.getBytes(ASCII)),
					tlv("FF0D", t3 == null ? new byte[0] : t3.getBytes(ASCII)));
		}
		if (trackKey == null) {
			return sw(0x6985);
		}
		List<BERTLV> out = new ArrayList<BERTLV>();
		out.add(tlv("5F24", ReaderCard.expiry.getBytes(ASCII)));
		out.add(tlv("FF24", des3(trackKey, padF(t2.replace('=', 'D')), true)));
		if (t3 != null) {
			out.add(tlv("FF25", des3(trackKey, padF(t3.replace('=', 'D')), true)));
		}
		return ok(out.toArray(new BERTLV[0]));
	}

	private static byte[] configDol(Hashtable<String, BERTLV> in) {
		BERTLV type = in.get("FF55");
		BERTLV tags = in.get("FF56");
		if (type == null || tags == null || (type.getValueBytes()[0] & 0xFF) > 2) {
			return sw(0x6A86);
		}
		List<String> dol = DOLS[type.getValueBytes()[0]];
		dol.clear();
		byte[] v = tags.getValueBytes();
		String hex = ByteUtils.byte2hex(Arrays.copyOfRange(v, 1, v.length));
		int i = 0;
		while (i < hex.length()) {
			// a tag is 1 byte, or 2 when its low five bits are all set
			int n = (Integer.parseInt(hex.substring(i, i + 2), 16) & 0x1F) == 0x1F ? 4 : 2;
			dol.add(hex.substring(i, i + n));
			i += n;
		}
		return sw(0x9000);
	}

	/** First byte (count of TLVs) + the card's TLVs for the tags of the configured DOL, in DOL order. */
	private static byte[] dol(int type) throws IOException {
		Hashtable<String, BERTLV> card = TlvUtils.parseTLV(ByteUtils.hex2byte(ReaderCard.icData));
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		int count = 0;
		os.write(0);
		for (String tag : DOLS[type]) {
			BERTLV t = card.get(tag);
			if (t != null) {
				os.write(t.toBERTLVByteArray());
				count++;
			}
		}
		byte[] out = os.toByteArray();
		out[0] = (byte) count;
		return out;
	}

	private static byte[] emvProcess() throws IOException {
		if (!ReaderCard.isIc()) {
			return ok(tlv("FF71", new byte[] { (byte) 0xFE }));
		}
		return ok(tlv("FF71", new byte[] { (byte) 0xA0 }), tlv("FF6C", new byte[] { 0x01 }),
				tlv("FF03", ReaderCard.pan.getBytes(ASCII)), tlv("57", ReaderCard.track2.getBytes(ASCII)),
				tlv("5F24", (ReaderCard.expiry + "31").getBytes(ASCII)), tlv("5F34", "001".getBytes(ASCII)));
	}

	private static byte[] qpboc(Hashtable<String, BERTLV> in) throws IOException {
		if (!ReaderCard.waitForCard()) {
			return null;
		}
		if (!ReaderCard.isIc()) {
			return ok(tlv("FF71", new byte[] { (byte) 0xFF }));
		}
		byte[] amount = in.get("9F02").getValueBytes();
		BERTLV balance = TlvUtils.parseTLV(ByteUtils.hex2byte(ReaderCard.icData)).get("9F79");
		// The balance 9F79 is only read, never lowered, so every purchase is checked against the
		// same balance, where a real e-cash card spends it down.
		if (balance != null && Long.parseLong(ByteUtils.byte2hex(balance.getValueBytes())) < Long.parseLong(ByteUtils.byte2hex(amount))) {
			return ok(tlv("FF71", new byte[] { 0x01 }));
		}
		ByteArrayOutputStream flow = new ByteArrayOutputStream();
		flow.write(tlv("9A", in.get("9A").getValueBytes()).toBERTLVByteArray());
		flow.write(tlv("9F21", in.get("9F21").getValueBytes()).toBERTLVByteArray());
		// The expiry day is always 31 and the currency always 0156, whatever the card or the
		// request holds.
		flow.write(tlv("5F24", ByteUtils.hex2byte(ReaderCard.expiry + "31")).toBERTLVByteArray());
		flow.write(tlv("5F2A", new byte[] { 0x01, 0x56 }).toBERTLVByteArray());
		flow.write(tlv("9F02", amount).toBERTLVByteArray());
		FLOWS.add(new BERTLV[] { tlv("FF74", flow.toByteArray()), tlv("FF03", ReaderCard.pan.getBytes(ASCII)),
				tlv("9F02", amount), tlv("5F34", "001".getBytes(ASCII)) });
		return ok(tlv("FF71", new byte[] { 0x00 }));
	}

	private static byte[] mac(byte[] data) throws Exception {
		byte[] block = new byte[8];
		for (int i = 0; i < data.length; i++) {
			block[i % 8] ^= data[i];
		}
		return des3(macKey, block, true);
	}

	private static byte[] padF(String digits) {
		StringBuilder sb = new StringBuilder(digits);
		while (sb.length() % 16 != 0) {
			sb.append('F');
		}
		return ByteUtils.hex2byte(sb.toString());
	}

	/** 3DES-ECB with a double-length key (K1 K2 K1). */
	static byte[] des3(byte[] key16, byte[] data, boolean encrypt) throws Exception {
		byte[] k = new byte[24];
		System.arraycopy(key16, 0, k, 0, 16);
		System.arraycopy(key16, 0, k, 16, 8);
		Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
		c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(k, "DESede"));
		return c.doFinal(data);
	}

	private static BERTLV tlv(String tag, byte[] value) {
		return new BERTLV(tag, value);
	}

	private static byte[] ok(BERTLV... tlvs) throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		for (BERTLV t : tlvs) {
			os.write(t.toBERTLVByteArray());
		}
		os.write(0x90);
		os.write(0x00);
		return os.toByteArray();
	}

	private static byte[] sw(int sw) {
		return new byte[] { (byte) (sw >> 8), (byte) sw };
	}
}
