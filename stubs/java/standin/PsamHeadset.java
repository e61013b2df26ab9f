package standin;

/**
 * Stand-in for the SupPay audio-jack headset with its PSAM (device 1002), as com.cylalix.pSamCardLib.PSamCardApi
 * talks to it: APDUs in, response and status word out. It answers its serial number (80F2), the PSAM's terminal
 * number (00B0960006), the card number enciphered (80F4), a combined trade (80F6: waits for the card that
 * {@link ReaderCard} holds; replies the read type, 00 swipe or 01 IC, then track 2 or the IC data and the PIN
 * block by {@link CardCrypto}; 8004 when no card comes), the bank's response (80F8) and a stop (80FA). Without
 * power (see cn.com.whty.DovilaSDKLib.DovilaSDKInterface) it answers nothing.
 */
public final class PsamHeadset {

    public static final String SERIAL = "SP1500001002";
    public static final String PSAM_NO = "310015000012";
    public static volatile boolean powered;
    /** The bank response the headset was last given (hex). */
    public static volatile String bankResponse;

    private PsamHeadset() {
    }

    public static byte[] transmit(byte[] apdu) {
        if (!powered || apdu == null || apdu.length < 4) {
            return null;
        }
        String c = CardCrypto.hex(apdu);
        String data = apdu.length > 5 ? c.substring(10) : "";
        String answer;
        if (c.startsWith("80F2")) {
            answer = CardCrypto.hex(SERIAL.getBytes()) + "9000";
        } else if (c.startsWith("00B09600")) {
            answer = PSAM_NO + "9000";
        } else if (c.startsWith("80F4")) {
            answer = ReaderCard.waitForCard() ? CardCrypto.hex(panBlock()) + "9000" : "8004";
        } else if (c.startsWith("80F6")) {
            answer = trade();
        } else if (c.startsWith("80F8")) {
            bankResponse = data;
            answer = "9000";
        } else if (c.startsWith("80FA")) {
            answer = "9000";
        } else {
            answer = "6D00";
        }
        return CardCrypto.hex(answer);
    }

    private static String trade() {
        if (!ReaderCard.waitForCard()) {
            return "8004";
        }
        byte[] pin = CardCrypto.encPin();
        String pinHex = pin == null ? "" : CardCrypto.hex(pin);
        if (ReaderCard.isIc()) {
            return "01" + ReaderCard.icData.toUpperCase() + pinHex + "9000";
        }
        return "00" + CardCrypto.hex(CardCrypto.encTrack2()) + pinHex + "9000";
    }

    private static byte[] panBlock() {
        StringBuilder p = new StringBuilder(ReaderCard.pan);
        while (p.length() % 16 != 0) {
            p.append('F');
        }
        return CardCrypto.encrypt(CardCrypto.hex(p.toString()));
    }
}
