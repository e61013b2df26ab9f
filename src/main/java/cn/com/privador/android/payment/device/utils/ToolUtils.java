/*
 * Stateless helpers for the card-reading screens. Several only pass the call on to CardUtilsLandi,
 * SystemUtil, TLVTools or the common SecurityUtil, so their behaviour is defined there. The code
 * written here converts amounts exactly with BigDecimal, matches card BINs against a fixed table,
 * formats time stamps and BCD, and checks phone and card numbers with regular expressions.
 */
package cn.com.privador.android.payment.device.utils;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.util.regex.Pattern;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cn.com.privador.android.payment.common.SecurityUtil;
import cn.com.privador.android.payment.common.util.SystemUtil;
import cn.com.privador.android.payment.device.dovila.TLVTools;
import cn.com.privador.android.payment.device.landi.CardUtilsLandi;

/**
 * Helpers of the card-reading screens: handler messages, amounts in yuan and fen, card numbers, TLV look-up,
 * random bytes and time stamps.
 */
public class ToolUtils {

    /** Bank codes of BankiconUtils by the first six digits of the card number (BIN). */
    private static final String[][] BANK_BINS = {
            { "ICBC", "622202", "622203", "622208", "621226", "621225", "620200", "427018", "427020" },
            { "CCB", "436742", "622700", "621700", "622280", "436745", "622166" },
            { "ABC", "622848", "622845", "622846", "103000", "622821", "622827" },
            { "BOC", "621661", "621663", "621785", "456351", "601382", "622760" },
            { "BCOM", "622262", "622260", "622258", "405512", "601428" },
            { "CMB", "622588", "622575", "621483", "410062", "439225", "439227" },
            { "CNCB", "622690", "622691", "622696", "622998", "433670", "433680", "442729", "621768" },
            { "CEBB", "622660", "622662", "622663", "406252", "406254", "621489" },
            { "HXB", "622630", "622631", "622632", "539867", "528708", "623022" },
            { "CMBC", "622622", "622615", "622617", "421393", "415599", "421865" },
            { "GDB", "622568", "623259", "621462", "406365", "528931", "685800" },
            { "SPDB", "622521", "622522", "622523", "456418", "498451", "621791" },
            { "CIB", "622909", "622908", "438588", "438589", "451289", "461982" },
            { "PSBC", "621799", "621096", "622150", "622151", "622188", "955100" },
            { "ABBR", "622155", "622156", "622157", "621626", "623058", "531659" } };

    /** Sends a message with this what and, unless null, this object to the handler. */
    public static void sendHandler(Handler handler, Object obj, int what) {
        // A null handler makes every send do nothing, which lets callers such as BluetoothUtils
        // pass an optional handler.
        if (handler == null) {
            return;
        }
        // obtainMessage takes a pooled Message already aimed at this handler.
        Message msg = handler.obtainMessage();
        msg.what = what;
        if (obj != null) {
            msg.obj = obj;
        }
        handler.sendMessage(msg);
    }

    /** An amount in fen ("1234") as yuan with two decimals ("12.34"); "0.00" for an empty amount. */
    public static String moneyFormatFromCent(String cent) {
        if (TextUtils.isEmpty(cent)) {
            return "0.00";
        }
        // BigDecimal keeps the conversion exact: "1234" gives "12.34" and "5" gives "0.05".
        // Fractions of a fen round half up, so "12.345" becomes 0.12345 and then "0.12".
        // Non-numeric text throws NumberFormatException.
        return new BigDecimal(cent.trim()).movePointLeft(2).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
    }

    /** The amount in fen as the yuan figure that the reader shows. */
    public static String moneyFormatCent(String cent) {
        return moneyFormatFromCent(cent);
    }

    /** An amount in yuan ("12.34") in fen ("1234"). */
    public static String yuanToFen(String yuan) {
        if (TextUtils.isEmpty(yuan)) {
            return "0";
        }
        // Rounds to whole fen, half up: "12.345" becomes 1234.5 and then "1235", and "12" gives
        // "1200".
        return new BigDecimal(yuan.trim()).movePointRight(2).setScale(0, BigDecimal.ROUND_HALF_UP).toPlainString();
    }

    /** The amount as twelve digits, as the readers take it. */
    public static String amountFormat(String amount) {
        return CardUtilsLandi.amountFormat(amount);
    }

    public static String getBankNoWithStar(String no) {
        return SystemUtil.getBankNoWithStar(no);
    }

    /** The bank code of a card number by its BIN, "UPAY" when the bank is not known. */
    public static String getBankName(String account) {
        // Null numbers and numbers shorter than six characters skip the search and give "UPAY".
        if (account != null && account.length() >= 6) {
            String bin = account.substring(0, 6);
            for (String[] bank : BANK_BINS) {
                // Starts at 1 because index 0 holds the bank code, not a BIN.
                for (int i = 1; i < bank.length; i++) {
                    if (bank[i].equals(bin)) {
                        return bank[0];
                    }
                }
            }
        }
        return "UPAY";
    }

    public static String getTLV(String src, String tag) {
        return TLVTools.getTLV(src, tag);
    }

    public static byte[] getRandom(int length) {
        byte[] bytes = new byte[length];
        // A new SecureRandom is made on each call. Length 0 gives an empty array, and a negative
        // length throws.
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }

    /** Now as yyyyMMddHHmmss. */
    public static String getSubmitTime() {
        return SecurityUtil.getSubmitTime();
    }

    /** "yyyyMMddHHmm[ss]" as "yyyy-MM-dd HH:mm:ss". */
    public static String StringToTime(String time) {
        // Null or short input is returned unchanged, so the result is not always formatted.
        if (time == null || time.length() < 12) {
            return time;
        }
        // Seconds default to "00", so a 12-character value ends in ":00".
        String seconds = time.length() >= 14 ? time.substring(12, 14) : "00";
        return time.substring(0, 4) + "-" + time.substring(4, 6) + "-" + time.substring(6, 8) + " "
                + time.substring(8, 10) + ":" + time.substring(10, 12) + ":" + seconds;
    }

    /** Each character as the hex of its ASCII code: "00" gives "3030". */
    public static String StringToAsciiString(String content) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < content.length(); i++) {
            // No zero padding: a character below 0x10 gives a single hex digit, and only the low
            // eight bits of each char are kept.
            result.append(Integer.toHexString(content.charAt(i) & 0xFF).toUpperCase());
        }
        return result.toString();
    }

    /** Decimal digits packed two to a byte, with a leading 0 for an odd count. */
    public static byte[] strToBCD(String digits) {
        // An odd count gets a leading zero: "123" becomes the bytes 0x01 0x23.
        if (digits.length() % 2 != 0) {
            digits = "0" + digits;
        }
        byte[] bcd = new byte[digits.length() / 2];
        for (int i = 0; i < bcd.length; i++) {
            // Digits only are expected; each character minus '0' fills one nibble, high then low.
            bcd[i] = (byte) (((digits.charAt(2 * i) - '0') << 4) | (digits.charAt(2 * i + 1) - '0'));
        }
        return bcd;
    }

    /** A mainland mobile number: eleven digits starting with 1. */
    public static boolean isPhoneValid(String phone) {
        // Pattern.matches needs the whole string to match: 11 digits, the first a 1, with no
        // spaces or country code.
        return phone != null && Pattern.matches("1\\d{10}", phone);
    }

    /** A login account is a mobile number. */
    public static boolean isAccount(String account) {
        return isPhoneValid(account);
    }

    /** True when the text is a bank card number: 13 to 19 digits. */
    public static boolean isBCNUnValid(String cardNo) {
        // Only the length and the digits-only form are checked: 13 digits pass, while a number
        // with spaces or 20 digits does not.
        return cardNo != null && Pattern.matches("\\d{13,19}", cardNo);
    }
}
