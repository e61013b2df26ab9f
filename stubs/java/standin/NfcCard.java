package standin;

import java.util.Map;

/**
 * Stand-in for the contactless chip of the bank card that {@link ReaderCard} holds, as the phone's NFC field
 * (IsoDep) talks to it: a UnionPay PBOC application that answers SELECT by (partial) name, GET PROCESSING
 * OPTIONS (format 1), READ RECORD (PAN, track 2 equivalent, expiry, PAN sequence number), GENERATE AC (an ARQC
 * whose cryptogram is a 3DES MAC under {@link ReaderCard#MASTER_KEY} over the terminal data; ATC and issuer
 * application data from the card's {@link ReaderCard#icData} when given). A magnetic-stripe card (no IC data)
 * has no such application: its SELECT answers 6A82. APDUs and replies are hex.
 */
public final class NfcCard {

    public static final String AID = "A000000333010101";
    /** The PDOL: TTQ, amount, other amount, country, TVR, currency, date, type, unpredictable number. */
    private static final String PDOL = "9F6604" + "9F0206" + "9F0306" + "9F1A02" + "9505" + "5F2A02" + "9A03" + "9C01" + "9F3704";
    private static int atc = 1;
    private boolean selected;

    /** The answer to one APDU; null when no card is in the field (the tag is lost). */
    public String transmit(String apdu) {
        if (!ReaderCard.present()) {
            return null;
        }
        String c = apdu.toUpperCase();
        if (c.startsWith("00A40400")) {
            String name = c.substring(10, 10 + 2 * Integer.parseInt(c.substring(8, 10), 16));
            selected = ReaderCard.isIc() && AID.startsWith(name);
            if (!selected) {
                return "6A82";
            }
            String a5 = "50" + "08" + CardCrypto.hex("PBOC DEB".getBytes()) + "9F38" + len(PDOL) + PDOL;
            String fci = "84" + len(AID) + AID + "A5" + len(a5) + a5;
            return "6F" + len(fci) + fci + "9000";
        }
        if (!selected) {
            return "6985";
        }
        if (c.startsWith("80A8")) {
            return "80" + "06" + "7C00" + "08010100" + "9000";
        }
        if (c.startsWith("00B2010C")) {
            String t2 = ReaderCard.track2.replace('=', 'D');
            String pan = ReaderCard.pan;
            if (t2.length() % 2 != 0) {
                t2 += "F";
            }
            if (pan.length() % 2 != 0) {
                pan += "F";
            }
            String rec = "57" + len(t2) + t2 + "5A" + len(pan) + pan + "5F24" + "03" + ReaderCard.expiry + "31"
                    + "5F34" + "01" + "01";
            return "70" + len(rec) + rec + "9000";
        }
        if (c.startsWith("00B2")) {
            return "6A83";
        }
        // GENERATE AC always answers an ARQC (CID 80), whatever cryptogram P1 asks for; an EMV
        // card asked for an AAC answers with an AAC.
        if (c.startsWith("80AE")) {
            Map<String, String> card = PbocCard.tlvs(ReaderCard.icData);
            String atcHex = card.containsKey("9F36") ? card.get("9F36") : String.format("%04X", atc++);
            String iad = card.containsKey("9F10") && card.get("9F10").length() == 38 ? card.get("9F10")
                    : "07010103A0A000010A010000000000" + "00000000";
            String ac = CardCrypto.hex(CardCrypto.mac(CardCrypto.hex(c.substring(10) + atcHex)));
            String body = "80" + atcHex + ac + iad;
            return "80" + len(body) + body + "9000";
        }
        return "6D00";
    }

    private static String len(String hex) {
        return String.format("%02X", hex.length() / 2);
    }
}
