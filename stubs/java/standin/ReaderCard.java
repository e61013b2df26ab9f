package standin;

/**
 * Stand-in for the card that a card reader holds and the PIN that is typed on it. There is no reader device
 * here: every reader stand-in in stubs/ reads the card and PIN that a run sets through this class, and with
 * no card set a read waits {@link #timeoutMs} and then times out, as a reader with no card does.
 */
public final class ReaderCard {

    /** The readers' master key (hex, 16 bytes), under which the server stand-in sends the working keys. */
    public static final String MASTER_KEY = "0123456789ABCDEFFEDCBA9876543210";

    public static volatile String pan;
    /** Track 2 as the card holds it: PAN, '=', expiry YYMM, service code, discretionary data. */
    public static volatile String track2;
    public static volatile String track3;
    /** Expiry, YYMM. */
    public static volatile String expiry;
    /** The IC card's EMV data (field 55 TLVs, hex), or null for a magnetic-stripe card. */
    public static volatile String icData;
    /** The PIN that the holder types on the reader's keypad or on the phone. */
    public static volatile String pin;
    /** What the holder types on a reader's keypad when it asks for a number or an amount. */
    public static volatile String keypad;
    /** The balance of the card's city-card purse in fen; null for a card without one. */
    public static volatile Long balance;
    /** How long a read waits for a card. */
    public static volatile long timeoutMs = 1500;

    private ReaderCard() {
    }

    public static void set(String pan, String expiry, String icData, String pin) {
        ReaderCard.pan = pan;
        ReaderCard.expiry = expiry;
        ReaderCard.track2 = pan + "=" + expiry + "2010000000000";
        ReaderCard.track3 = null;
        ReaderCard.icData = icData;
        ReaderCard.pin = pin;
    }

    public static void clear() {
        pan = null;
        track2 = null;
        track3 = null;
        expiry = null;
        icData = null;
        pin = null;
        keypad = null;
        balance = null;
    }

    public static boolean present() {
        return pan != null;
    }

    public static boolean isIc() {
        return icData != null;
    }

    /** Waits for a card as a reader does: true once one is set, false when the time runs out. */
    public static boolean waitForCard() {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!present()) {
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }
}
