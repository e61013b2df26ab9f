/*
 * Finds a card's bank through ToolUtils.getBankName, so only BINs listed in its table match.
 */
package cn.com.privador.android.payment.device.utils;

/**
 * Bank card checks of the bound-card screens.
 */
public class BankcardUtils {

    /** Whether the card was issued by China CITIC Bank, by its BIN. */
    public static boolean isCNCBNumber(String cardNo) {
        return "CNCB".equals(ToolUtils.getBankName(cardNo));
    }
}
