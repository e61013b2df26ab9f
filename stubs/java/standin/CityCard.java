package standin;

/**
 * Stand-in for the city-card (e-purse) application of the card that {@link ReaderCard} holds, as a reader's
 * contactless field talks to it: SELECT of the MF and of the purse, READ BINARY of the issuer file 0x15 (city code,
 * card type, card number from the PAN), GET BALANCE, VERIFY (against {@link ReaderCard#pin}), INITIALIZE FOR
 * PURCHASE, DEBIT FOR PURCHASE (MAC1 checked, the purse {@link ReaderCard#balance} debited, TAC and MAC2 given)
 * and GET TRANSACTION PROOF. MACs are 3DES under {@link ReaderCard#MASTER_KEY}, as the server stand-in makes MAC1.
 * A card without a purse ({@link ReaderCard#balance} null) answers 6A82. APDUs and replies are hex.
 */
public final class CityCard {

    private static final String PURSE = "5A4247475142";
    private static final String CITY = "4200";
    private static int counter = 1;
    private static String lastProof;
    private boolean purse;
    private String random;
    private long amount;

    public String transmit(String apdu) {
        String c = apdu.toUpperCase();
        if (ReaderCard.balance == null) {
            return "6A82";
        }
        if (c.startsWith("00A4")) {
            purse = c.endsWith(PURSE);
            return "9000";
        }
        if (c.startsWith("00B095")) {
            String no = ReaderCard.pan.substring(ReaderCard.pan.length() - 10);
            String exp = "20" + ReaderCard.expiry;
            return "0000000000000000" + "01" + CITY + "01" + "0000000000" + no + "20200101" + exp + "31" + "9000";
        }
        if (!purse) {
            return "6985";
        }
        if (c.startsWith("805C")) {
            return String.format("%08X", ReaderCard.balance) + "9000";
        }
        if (c.startsWith("0020")) {
            String pin = c.substring(10, 10 + 2 * Integer.parseInt(c.substring(8, 10), 16));
            // A wrong PIN always gets 63C2, so the count of tries left never goes down and the PIN
            // never blocks, unlike ISO 7816-4 VERIFY, where 63Cx gives the tries remaining and
            // drops by one with each failure.
            return pin.equals(ReaderCard.pin) ? "9000" : "63C2";
        }
        if (c.startsWith("8050")) {
            amount = Long.parseLong(c.substring(12, 20), 16);
            if (amount > ReaderCard.balance) {
                return "9401";
            }
            random = CardCrypto.hex(CardCrypto.random(4));
            return String.format("%08X%04X", ReaderCard.balance, counter) + "000000" + "01" + "00" + random + "9000";
        }
        if (c.startsWith("8054") && random != null) {
            String mac1 = c.substring(32, 40);
            String expected = CardCrypto.hex(CardCrypto.encrypt(CardCrypto.hex(random + String.format("%04X", counter) + "0000")));
            if (!mac1.equals(expected.substring(0, 8))) {
                return "9302";
            }
            ReaderCard.balance -= amount;
            String data = String.format("%08X%04X", amount, counter) + c.substring(10, 32);
            String tac = CardCrypto.hex(CardCrypto.mac(CardCrypto.hex(data))).substring(0, 8);
            String mac2 = CardCrypto.hex(CardCrypto.mac(CardCrypto.hex(data + tac))).substring(0, 8);
            lastProof = String.format("%04X", counter + 1) + tac + mac2;
            counter++;
            random = null;
            return tac + mac2 + "9000";
        }
        if (c.startsWith("805A")) {
            return lastProof != null && lastProof.startsWith(c.substring(10, 14)) ? lastProof.substring(4) + "9000" : "9406";
        }
        return "6D00";
    }
}
