package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in servers: the business and payment back end's state, kept in memory and seeded
 * afresh on each start (users, merchants, bank cards with balances, bound cards, orders, signatures,
 * offline records, SMS codes, terminal keys).
 */
final class Store {

    static final class User {
        String userId, phone, passwordMd5, nickname, merchantId;
    }

    static final class Merchant {
        String merchantId, subMerchantId, sp, channelType, name, terminalNo;
        List<String> deviceTypes = new ArrayList<>();
    }

    static final class Card {
        String pan, holder, bank, bin, cardName, pin, cardType, phone;
        long balance;
    }

    static final class Order {
        String orderNo, thirdOrderNo, pan, merchantId, mallId, channelType, sn, msgType, time, certifNo, operator;
        long amount, fee;
        boolean voided;
        String tn;
    }

    /** Working keys issued to a terminal (reader serial number) at check-in, in clear. */
    static final class Keys {
        byte[] pik, tdk, mak;
    }

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Merchant> merchants = new LinkedHashMap<>();
    final Map<String, Card> cards = new LinkedHashMap<>();
    /** Bound cards: terminal serial number → bound card numbers. */
    final Map<String, List<String>> bound = new LinkedHashMap<>();
    /** UPOP signed cards: signId → userId + "|" + card number. */
    final Map<String, String> upopSigned = new LinkedHashMap<>();
    final Map<String, Order> orders = new LinkedHashMap<>();
    /** Signatures: order number + "/" + type → PNG bytes. */
    final Map<String, byte[]> signatures = new LinkedHashMap<>();
    final List<Map<String, String>> offlineRecords = new ArrayList<>();
    /** SMS codes: phone → last code sent. */
    final Map<String, String> smsCodes = new LinkedHashMap<>();
    /** Working keys by reader serial number; like a key store they outlast a restart of the server. */
    static final Map<String, Keys> KEYS = new java.util.concurrent.ConcurrentHashMap<>();
    final List<String> errorReports = new ArrayList<>();
    final List<String> logs = new ArrayList<>();
    int batchNo = 1;
    int orderSeq = 0;
    /** The version the update check offers (0: none newer than any installed build). */
    int verCode = 0;
    String verName = "1.0";
    /** Whether the offered version is forced: the app exits when its user declines it. */
    boolean verForced;

    Store() {
        Merchant m = new Merchant();
        m.merchantId = "898000000000001";
        m.subMerchantId = "0001";
        m.sp = "5";
        m.channelType = "0001";
        m.name = "Stand-in Merchant";
        m.terminalNo = "10000001";
        for (String t : new String[] {"0001", "0002", "0003", "0004", "0005", "0006",
                "1002", "1003", "1004", "1005", "1006", "1007", "1008"}) {
            m.deviceTypes.add(t);
        }
        merchants.put(m.merchantId, m);

        User u = new User();
        u.userId = "10001";
        u.phone = "13800000001";
        u.passwordMd5 = Crypto.md5("123456");
        u.nickname = "Stand-in User";
        u.merchantId = m.merchantId;
        users.put(u.phone, u);

        card("6222021234567890123", "Zhang San", "Stand-in Bank", "Debit", "123456", "01", 1000000, "13800000001");
        card("6228480000000000017", "Li Si", "Stand-in Bank", "Debit", "111111", "01", 500, "13800000002");
        card("6259650000000000028", "Wang Wu", "Stand-in Bank", "Credit", "654321", "02", 200000, "13800000003");
        upopSigned.put("S0001", u.userId + "|6222021234567890123");
    }

    private void card(String pan, String holder, String bank, String name, String pin, String type, long balance, String phone) {
        Card c = new Card();
        c.pan = pan;
        c.holder = holder;
        c.bank = bank;
        c.cardName = name;
        c.bin = pan.substring(0, 6);
        c.pin = pin;
        c.cardType = type;
        c.balance = balance;
        c.phone = phone;
        cards.put(pan, c);
    }

    String nextOrderNo() {
        orderSeq++;
        return String.format("%tY%<tm%<td%06d", new java.util.Date(), orderSeq);
    }

    Order orderByThirdNo(String thirdOrderNo, String mallId) {
        for (Order o : orders.values()) {
            if (o.thirdOrderNo != null && o.thirdOrderNo.equals(thirdOrderNo)
                    && (mallId == null || o.mallId == null || mallId.equals(o.mallId))) {
                return o;
            }
        }
        return null;
    }
}
