/*
 * Maps a bank code, taken from an account number, to a pair of drawable resource ids for a card's
 * bank icon, one large and one small. The static block fills a shared map once, when the class
 * loads, by looking up each drawable through ResourceUtil. getCardBg asks ToolUtils.getBankName
 * for the account's bank code and reads that code's entry from the map. When the lookup throws or
 * finds nothing, getCardBg falls back to the UPAY entry, so callers always get an icon id back.
 */
package cn.com.privador.android.payment.device.utils;

import cn.com.privador.android.payment.common.util.ResourceUtil;
import cn.com.privador.android.payment.common.util.TraceLogUtil;

import java.util.HashMap;
import java.util.Map;

public class BankiconUtils {
    /**
     * Keyed by bank code; each value holds two drawable ids, with the large icon at index 0 and
     * the small icon at index 1, which is the order getCardBg relies on.
     */
    private static final Map<String, Integer[]> bankMap = new HashMap<String, Integer[]>();

    static {
        // The UPAY entry doubles as the fallback for every unmatched code, so getCardBg needs it
        // present; without it, an unknown bank would make getCardBg throw a NullPointerException.
        bankMap.put("UPAY",
                new Integer[] { ResourceUtil.getDrawableId("R.drawable.bankicon_yinlian"),
                        ResourceUtil.getDrawableId("R.drawable.bankicon_small_yinlian") });
        bankMap.put("ICBC",
                new Integer[] { ResourceUtil.getDrawableId("R.drawable.bankicon_gonghang"),
                        ResourceUtil.getDrawableId("R.drawable.bankicon_small_gonghang") });
        bankMap.put("CCB",
                new Integer[] { ResourceUtil.getDrawableId("R.drawable.bankicon_jianhang"),
                        ResourceUtil.getDrawableId("R.drawable.bankicon_small_jianhang") });
        bankMap.put("ABC",
                new Integer[] { ResourceUtil.getDrawableId("R.drawable.bankicon_nonghang"),
                        ResourceUtil.getDrawableId("R.drawable.bankicon_small_nonghang") });
        bankMap.put("HXB",
                new Integer[] { ResourceUtil.getDrawableId("R.drawable.bankicon_huaxia"),
                        ResourceUtil.getDrawableId("R.drawable.bankicon_small_huaxia") });
        bankMap.put("BCOM",
                new Integer[] { ResourceUtil.getDrawableId("R.drawable.bankicon_jiaohang"),
                        ResourceUtil.getDrawableId("R.drawable.bankicon_small_jiaohang") });
        bankMap.put("CMB",
                new Integer[] { ResourceUtil.getDrawableId("R.drawable.bankicon_zhaohang"),
                        ResourceUtil.getDrawableId("R.drawable.bankicon_small_zhaohang") });
        bankMap.put("BOC",
                new Integer[] { ResourceUtil.getDrawableId("R.drawable.bankicon_zhonghang"),
                        ResourceUtil.getDrawableId("R.drawable.bankicon_small_zhonghang") });
        bankMap.put("CMBC",
                new Integer[] { ResourceUtil.getDrawableId("R.drawable.bankicon_minsheng"),
                        ResourceUtil.getDrawableId("R.drawable.bankicon_small_minsheng") });
        bankMap.put("SPDB",
                new Integer[] { ResourceUtil.getDrawableId("R.drawable.bankicon_pufa"),
                        ResourceUtil.getDrawableId("R.drawable.bankicon_small_pufa") });
        bankMap.put("PSBC",
                new Integer[] { ResourceUtil.getDrawableId("R.drawable.bankicon_youchu"),
                        ResourceUtil.getDrawableId("R.drawable.bankicon_small_youchu") });
        bankMap.put("CEBB",
                new Integer[] { ResourceUtil.getDrawableId("R.drawable.bankicon_guangda"),
                        ResourceUtil.getDrawableId("R.drawable.bankicon_small_guangda") });
        bankMap.put("GDB",
                new Integer[] { ResourceUtil.getDrawableId("R.drawable.bankicon_guangfa"),
                        ResourceUtil.getDrawableId("R.drawable.bankicon_small_guangfa") });
        bankMap.put("CIB",
                new Integer[] { ResourceUtil.getDrawableId("R.drawable.bankicon_xinye"),
                        ResourceUtil.getDrawableId("R.drawable.bankicon_small_xinye") });
        bankMap.put("CNCB",
                new Integer[] { ResourceUtil.getDrawableId("R.drawable.bankicon_zhongxin"),
                        ResourceUtil.getDrawableId("R.drawable.bankicon_small_zhongxin") });
        bankMap.put("ABBR",
                new Integer[] { ResourceUtil.getDrawableId("R.drawable.bankicon_pinan"),
                        ResourceUtil.getDrawableId("R.drawable.bankicon_small_pinan") });

    }

    /**
     * 卡图标显示
     * @param account
     * @param isBigicon
     * @return
     */
    public static int getCardBg(String account, boolean isBigicon) {
        // Starting from null lets a thrown exception and a missing key take the same fallback path
        // below.
        Integer[] icon = null;
        try {
            // The returned name is used directly as the map key, so it must match one of the codes
            // above exactly, letter case included.
            String bankName = ToolUtils.getBankName(account);
            icon = bankMap.get(bankName);
        } catch (Exception e) {
            // The exception is logged and swallowed rather than passed on, and icon stays null.
            TraceLogUtil.logException(e.toString());
            e.printStackTrace();
        }
        // For example, a code such as "XYZ" or a null name has no entry, so get returns null and
        // the UPAY icons are used.
        if (icon == null) {
            icon = bankMap.get("UPAY");
        }
        // A true isBigicon picks index 0, the large icon; false picks index 1, the small one.
        return isBigicon ? icon[0] : icon[1];
    }

}
