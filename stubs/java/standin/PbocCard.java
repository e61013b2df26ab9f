package standin;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the chip of the IC card that {@link ReaderCard} holds, as a reader's card slot talks to it: a
 * debit/credit PBOC application that answers SELECT, GET PROCESSING OPTIONS, READ RECORD (track 2 equivalent and
 * PAN sequence number), GENERATE AC (an ARQC whose cryptogram is a 3DES MAC under {@link ReaderCard#MASTER_KEY}
 * over the terminal data; ATC and issuer application data from the card's {@link ReaderCard#icData} when given)
 * and EXTERNAL AUTHENTICATE. APDUs and replies are hex.
 */
public final class PbocCard {

    public static final String AID = "A000000333010101";
    private static int atc = 1;
    private boolean selected;

    public String transmit(String apdu) {
        String c = apdu.toUpperCase();
        if (c.startsWith("00A40400")) {
            selected = c.contains(AID);
            if (!selected) {
                return "6A82";
            }
            String pdol = "9F38" + "09" + "9F7A01" + "9F0206" + "5F2A02";
            String a5 = "50" + "08" + CardCrypto.hex("PBOC DEB".getBytes()) + pdol;
            String fci = "84" + "08" + AID + "A5" + len(a5) + a5;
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
            if (t2.length() % 2 != 0) {
                t2 += "F";
            }
            String rec = "57" + len(t2) + t2 + "5F34" + "01" + "01";
            return "70" + len(rec) + rec + "9000";
        }
        if (c.startsWith("00B2")) {
            return "6A83";
        }
        // GENERATE AC always answers an ARQC (CID 80), whatever cryptogram P1 asks for; an EMV
        // card asked for an AAC answers with an AAC.
        if (c.startsWith("80AE")) {
            Map<String, String> card = tlvs(ReaderCard.icData);
            String atcHex = card.containsKey("9F36") ? card.get("9F36") : String.format("%04X", atc++);
            String iad = card.containsKey("9F10") && card.get("9F10").length() == 38 ? card.get("9F10")
                    : "07010103A0A000010A010000000000" + "00000000";
            String ac = CardCrypto.hex(CardCrypto.mac(CardCrypto.hex(c.substring(10) + atcHex)));
            String body = "80" + atcHex + ac + iad;
            return "80" + len(body) + body + "9000";
        }
        // EXTERNAL AUTHENTICATE answers 9000 whatever ARPC it is given, unlike an EMV card, which
        // checks the ARPC and answers 6300 when it does not match.
        if (c.startsWith("0082")) {
            return "9000";
        }
        return "6D00";
    }

    private static String len(String hex) {
        return String.format("%02X", hex.length() / 2);
    }

    /** Primitive tags of a flat TLV list (one- or two-byte tags, one-byte lengths). */
    static Map<String, String> tlvs(String hex) {
        Map<String, String> m = new HashMap<String, String>();
        int i = 0;
        while (hex != null && i + 4 <= hex.length()) {
            int tagLen = (Integer.parseInt(hex.substring(i, i + 2), 16) & 0x1F) == 0x1F ? 4 : 2;
            String tag = hex.substring(i, i + tagLen);
            int l = Integer.parseInt(hex.substring(i + tagLen, i + tagLen + 2), 16);
            int v = i + tagLen + 2;
            if (v + 2 * l > hex.length()) {
                break;
            }
            m.put(tag.toUpperCase(), hex.substring(v, v + 2 * l).toUpperCase());
            i = v + 2 * l;
        }
        return m;
    }
}
