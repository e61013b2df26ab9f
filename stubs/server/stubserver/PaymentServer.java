package stubserver;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import standin.ReaderCard;

/**
 * Part of the stand-in servers: the payment server (NEW_PAYMENT_SERVER). A message is text: header(16),
 * msgType(4), a 64-bit bitmap as 16 hex chars, then each present field in ascending order as a 4-digit
 * length and the value; the reply has the same layout, msgType + 1, and respCode/respCodeDes (the first
 * character of respCodeDes is the app's UI flag). Cards, balances, orders and terminal keys live in the
 * {@link Store}.
 */
final class PaymentServer {

    static final String WRONG_PIN = "0055";
    static final String UNKNOWN_CARD = "0014";
    static final String SHORT_BALANCE = "0051";
    static final String UNKNOWN_MERCHANT = "0003";
    static final String UNKNOWN_ORDER = "0025";
    static final String ALREADY_VOIDED = "0198";
    static final String WRONG_CARD_TYPE = "0168";
    static final String WRONG_SMS_CODE = "0086";
    static final String FORMAT_ERROR = "0030";
    static final String NO_KEYS = "0100";

    private static final Map<Integer, String> NAMES = new TreeMap<>();
    private static final Map<String, Integer> NUMBERS = new LinkedHashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    static {
        String[] f = {"2", "mainAccount", "3", "channelType", "4", "transMoney", "5", "orderNo", "6", "thirdOrderNo", "7", "transTime",
            "8", "originalTransTime", "9", "batchNo", "10", "certifNo", "11", "transNo", "12", "originalTransNo", "13", "appCode",
            "14", "areaCode", "15", "terminalInfo", "16", "cardType", "17", "transCode", "18", "otherMoney", "22", "deviceType",
            "23", "vectorType", "28", "sn", "29", "pn", "30", "name", "31", "phone", "32", "certType", "33", "certNo", "35", "track2",
            "36", "track3", "37", "cardLife", "38", "respCodeDes", "39", "respCode", "40", "transStatusCode", "41", "userId",
            "42", "merchantId", "43", "adminAccount", "44", "adminPassword", "45", "mallId", "48", "additionData",
            "49", "longAddition", "52", "pin", "55", "icCardData", "60", "customDomin60", "64", "mac"};
        for (int i = 0; i < f.length; i += 2) {
            NAMES.put(Integer.parseInt(f[i]), f[i + 1]);
            NUMBERS.put(f[i + 1], Integer.parseInt(f[i]));
        }
    }

    private PaymentServer() {
    }

    // ---- wire format

    /** The fields of a message by name, msgType included, or null when it is not one. */
    static Map<String, String> parse(String m) {
        try {
            Map<String, String> r = new LinkedHashMap<>();
            r.put("header", m.substring(0, 16));
            r.put("msgType", m.substring(16, 20));
            byte[] bitmap = Crypto.hex(m.substring(20, 36));
            int pos = 36;
            for (int n = 2; n <= 64; n++) {
                if ((bitmap[(n - 1) / 8] & (1 << (7 - (n - 1) % 8))) != 0) {
                    int len = Integer.parseInt(m.substring(pos, pos + 4));
                    String v = m.substring(pos + 4, pos + 4 + len);
                    pos += 4 + len;
                    r.put(NAMES.containsKey(n) ? NAMES.get(n) : "F" + n, v);
                }
            }
            return pos == m.length() ? r : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    static String build(String header, String msgType, Map<String, String> fields) {
        byte[] bitmap = new byte[8];
        TreeMap<Integer, String> sorted = new TreeMap<>();
        for (Map.Entry<String, String> e : fields.entrySet()) {
            Integer n = NUMBERS.get(e.getKey());
            if (n != null && e.getValue() != null && !e.getValue().isEmpty()) {
                sorted.put(n, e.getValue());
                bitmap[(n - 1) / 8] |= 1 << (7 - (n - 1) % 8);
            }
        }
        StringBuilder b = new StringBuilder(header).append(msgType).append(Crypto.hexOf(bitmap));
        for (String v : sorted.values()) {
            b.append(String.format("%04d", v.length())).append(v);
        }
        return b.toString();
    }

    // ---- transactions

    static String handle(Store s, String body) {
        Map<String, String> req = parse(body);
        if (req == null) {
            StubServer.log("payment: not a message: " + body);
            return build("0000000000000000", "9999", reply(FORMAT_ERROR, "0报文格式错误"));
        }
        StubServer.log("payment request " + req);
        String type = req.get("msgType");
        Map<String, String> r;
        synchronized (s) {
            try {
                switch (type) {
                    case "0000": r = checkIn(s, req); break;
                    case "0004": r = balance(s, req); break;
                    case "0006": r = pay(s, req); break;
                    case "0010": r = voidOrder(s, req); break;
                    case "0012": r = bind(s, req); break;
                    case "0014": r = unbind(s, req); break;
                    case "0016": r = boundList(s, req); break;
                    case "0018": r = fee(s, req); break;
                    case "0020": r = unionPayOrder(s, req); break;
                    case "0022": r = upopList(s, req); break;
                    case "0024": r = upopPay(s, req); break;
                    case "0026": r = upopSms(s, req); break;
                    case "0028": r = receipt(s, req); break;
                    case "0036": r = transferCheck(s, req); break;
                    case "0038": r = transfer(s, req); break;
                    case "0040": r = unionPayTn(s, req); break;
                    case "0042": r = offlineUpload(s, req); break;
                    case "0044": r = cityCard(s, req); break;
                    default: r = reply(FORMAT_ERROR, "0不支持的交易 " + type);
                }
            } catch (NoKeys e) {
                StubServer.log("payment reply 0100: no working keys for reader " + req.get("sn"));
                return NO_KEYS;
            }
        }
        String code = String.format("%04d", Integer.parseInt(type) + 1);
        StubServer.log("payment reply " + code + " " + r);
        return build(req.get("header"), code, r);
    }

    private static Map<String, String> reply(String code, String des) {
        Map<String, String> r = new LinkedHashMap<>();
        r.put("respCode", code);
        r.put("respCodeDes", des);
        return r;
    }

    private static Map<String, String> ok() {
        return reply("0000", "1交易成功");
    }

    /** 0000: a new batch number and fresh working keys for the reader, under its master key, with check values. */
    private static Map<String, String> checkIn(Store s, Map<String, String> q) {
        String sn = q.get("sn");
        if (sn == null || q.get("pn") == null) {
            return reply(FORMAT_ERROR, "0签到信息不全");
        }
        Store.Keys k = new Store.Keys();
        k.pik = Crypto.randomKey();
        k.tdk = Crypto.randomKey();
        k.mak = Crypto.randomKey();
        Store.KEYS.put(sn, k);
        byte[] mk = Crypto.hex(ReaderCard.MASTER_KEY);
        StringBuilder f48 = new StringBuilder();
        for (byte[] wk : new byte[][] {k.pik, k.tdk, k.mak}) {
            ll(f48, Crypto.hexOf(Crypto.des3(mk, wk, true)));
            ll(f48, Crypto.kcv(wk));
        }
        Map<String, String> r = ok();
        r.put("batchNo", String.format("%06d", s.batchNo++));
        r.put("sn", sn);
        r.put("additionData", f48.toString());
        return r;
    }

    private static void ll(StringBuilder b, String v) {
        b.append(String.format("%02d", v.length())).append(v);
    }

    /** 0004: the balance of the card read (or bound), after its PIN. */
    private static Map<String, String> balance(Store s, Map<String, String> q) {
        Object c = card(s, q);
        if (c instanceof Map) {
            return cast(c);
        }
        Map<String, String> r = ok();
        r.put("transMoney", String.valueOf(((Store.Card) c).balance));
        return r;
    }

    /**
     * 0006: debits the card the amount and fee, and records the order (the same thirdOrderNo answers the same order).
     * Channel 0006 (real-time payout) names the receiving card in mainAccount: the paying card is the one read, and
     * the receiving card is credited the amount.
     */
    private static Map<String, String> pay(Store s, Map<String, String> q) {
        if (!s.merchants.containsKey(q.get("merchantId"))) {
            return reply(UNKNOWN_MERCHANT, "0无效商户");
        }
        Store.Order done = s.orderByThirdNo(q.get("thirdOrderNo"), q.get("mallId"));
        if (done != null && !done.voided) {
            Map<String, String> r = ok();
            r.put("orderNo", done.orderNo);
            r.put("transMoney", String.valueOf(done.amount));
            return r;
        }
        Store.Card payee = null;
        if ("0006".equals(q.get("channelType"))) {
            payee = s.cards.get(q.get("mainAccount"));
            if (payee == null) {
                return reply(UNKNOWN_CARD, "0收款卡不存在");
            }
            q = new LinkedHashMap<>(q);
            q.remove("mainAccount");
        }
        Object c = card(s, q);
        if (c instanceof Map) {
            return cast(c);
        }
        Store.Card card = (Store.Card) c;
        String wanted = q.get("cardType");
        if (("01".equals(wanted) || "02".equals(wanted)) && !card.cardType.equals(wanted)) {
            return reply(WRONG_CARD_TYPE, "0卡类型与所选不符");
        }
        Map<String, String> r = debit(s, q, card, "0006");
        if (payee != null && "0000".equals(r.get("respCode"))) {
            payee.balance += money(q.get("transMoney"));
        }
        return r;
    }

    private static Map<String, String> debit(Store s, Map<String, String> q, Store.Card card, String msgType) {
        long amount = money(q.get("transMoney"));
        long fee = money(q.get("otherMoney"));
        if (amount <= 0) {
            return reply(FORMAT_ERROR, "0交易金额错误");
        }
        if (card.balance < amount + fee) {
            return reply(SHORT_BALANCE, "0余额不足");
        }
        card.balance -= amount + fee;
        Store.Order o = order(s, q, card.pan, amount, msgType);
        o.fee = fee;
        Map<String, String> r = ok();
        r.put("orderNo", o.orderNo);
        r.put("transMoney", String.valueOf(amount));
        if ("01".equals(q.get("vectorType"))) {
            r.put("icCardData", "910A" + Crypto.hexOf(Crypto.des3(Crypto.hex(ReaderCard.MASTER_KEY), new byte[8], true)) + "3030");
        }
        return r;
    }

    private static Store.Order order(Store s, Map<String, String> q, String pan, long amount, String msgType) {
        Store.Order o = new Store.Order();
        o.orderNo = s.nextOrderNo();
        o.thirdOrderNo = q.get("thirdOrderNo");
        o.pan = pan;
        o.amount = amount;
        o.merchantId = q.containsKey("merchantId") ? q.get("merchantId") : s.merchants.keySet().iterator().next();
        o.mallId = q.get("mallId");
        o.channelType = q.get("channelType");
        o.sn = q.get("sn");
        o.operator = q.containsKey("name") ? q.get("name") : q.get("userId");
        o.msgType = msgType;
        o.time = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        o.certifNo = String.format("%06d", RANDOM.nextInt(1000000));
        s.orders.put(o.orderNo, o);
        return o;
    }

    /** 0010: voids the order of thirdOrderNo and mallId and gives the money back. */
    private static Map<String, String> voidOrder(Store s, Map<String, String> q) {
        Store.Order o = s.orderByThirdNo(q.get("thirdOrderNo"), q.get("mallId"));
        if (o == null) {
            return reply(UNKNOWN_ORDER, "0原交易不存在");
        }
        Map<String, String> r;
        if (o.voided) {
            r = reply(ALREADY_VOIDED, "1交易已撤销");
        } else {
            Store.Card c = s.cards.get(o.pan);
            if (c != null) {
                c.balance += o.amount + o.fee;
            }
            o.voided = true;
            r = ok();
        }
        r.put("orderNo", o.orderNo);
        return r;
    }

    /** 0012: binds the card read to the reader. */
    private static Map<String, String> bind(Store s, Map<String, String> q) {
        Object c = card(s, q);
        if (c instanceof Map) {
            return cast(c);
        }
        String pan = ((Store.Card) c).pan;
        List<String> l = s.bound.computeIfAbsent(q.get("sn"), k -> new ArrayList<>());
        if (!l.contains(pan)) {
            l.add(pan);
        }
        Map<String, String> r = ok();
        r.put("mainAccount", pan);
        return r;
    }

    /** 0014: unbinds a card from the reader. */
    private static Map<String, String> unbind(Store s, Map<String, String> q) {
        List<String> l = s.bound.get(q.get("sn"));
        if (l == null || !l.remove(q.get("mainAccount"))) {
            return reply(UNKNOWN_CARD, "0该卡未绑定");
        }
        return ok();
    }

    /** 0016: the cards bound to the reader, LLL(LL cardNo LL cardName LL bankName LL cardBin) each. */
    private static Map<String, String> boundList(Store s, Map<String, String> q) {
        StringBuilder f48 = new StringBuilder();
        List<String> l = s.bound.get(q.get("sn"));
        if (l != null) {
            for (String pan : l) {
                Store.Card c = s.cards.get(pan);
                StringBuilder rec = new StringBuilder();
                ll(rec, c.pan);
                ll(rec, c.cardName);
                ll(rec, c.bank);
                ll(rec, c.bin);
                f48.append(String.format("%03d", rec.length())).append(rec);
            }
        }
        Map<String, String> r = ok();
        r.put("additionData", f48.toString());
        return r;
    }

    /** 0018: the fee, 0.6% of the amount for debit (cardType 01) and 0.78% for credit (02) cards, at least 1 fen. */
    private static Map<String, String> fee(Store s, Map<String, String> q) {
        if (!s.merchants.containsKey(q.get("merchantId"))) {
            return reply(UNKNOWN_MERCHANT, "0无效商户");
        }
        long amount = money(q.get("transMoney"));
        if (amount <= 0) {
            return reply(FORMAT_ERROR, "0交易金额错误");
        }
        long rate = "02".equals(q.get("cardType")) ? 78 : 60;
        Map<String, String> r = ok();
        r.put("transMoney", String.valueOf(amount));
        r.put("otherMoney", String.valueOf(Math.max(1, (amount * rate + 9999) / 10000)));
        return r;
    }

    /** 0020: a UnionPay (UPMP) order: a transaction number (TN) for the plug-in. */
    private static Map<String, String> unionPayOrder(Store s, Map<String, String> q) {
        long amount = money(q.get("transMoney"));
        if (amount <= 0) {
            return reply(FORMAT_ERROR, "0交易金额错误");
        }
        Store.Order o = order(s, q, null, amount, "0020");
        o.tn = tn(o);
        Map<String, String> r = ok();
        r.put("orderNo", o.orderNo);
        r.put("additionData", o.tn);
        return r;
    }

    /** 0040: the TN of a stored order (life service). */
    private static Map<String, String> unionPayTn(Store s, Map<String, String> q) {
        Store.Order o = s.orders.get(q.get("orderNo"));
        if (o == null) {
            return reply(UNKNOWN_ORDER, "0订单不存在");
        }
        if (o.tn == null) {
            o.tn = tn(o);
        }
        Map<String, String> r = ok();
        r.put("orderNo", o.orderNo);
        r.put("additionData", o.tn);
        return r;
    }

    private static String tn(Store.Order o) {
        return o.time + o.orderNo.substring(o.orderNo.length() - 6) + String.format("%01d", RANDOM.nextInt(10));
    }

    /** 0022: the user's UPOP signed cards, LLL(LL signId LL cardNo LL phone) each, in F49. */
    private static Map<String, String> upopList(Store s, Map<String, String> q) {
        StringBuilder f49 = new StringBuilder();
        for (Map.Entry<String, String> e : s.upopSigned.entrySet()) {
            if (e.getValue().startsWith(q.get("userId") + "|")) {
                Store.Card c = s.cards.get(e.getValue().substring(e.getValue().indexOf('|') + 1));
                StringBuilder rec = new StringBuilder();
                ll(rec, e.getKey());
                ll(rec, c.pan);
                ll(rec, c.phone);
                f49.append(String.format("%03d", rec.length())).append(rec);
            }
        }
        Map<String, String> r = ok();
        r.put("longAddition", f49.toString());
        return r;
    }

    /** 0026: sends an SMS code to the phone (logged), which 0024 checks. */
    private static Map<String, String> upopSms(Store s, Map<String, String> q) {
        String phone = q.get("phone");
        if (phone == null) {
            return reply(FORMAT_ERROR, "0手机号为空");
        }
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        s.smsCodes.put("upop:" + phone, code);
        StubServer.log("SMS to " + phone + ": payment code " + code);
        return reply("0000", "1短信已发送");
    }

    /** 0024: pays with a signed card (signId in F48) after the SMS code (F60) sent to its phone. */
    private static Map<String, String> upopPay(Store s, Map<String, String> q) {
        String signed = s.upopSigned.get(q.get("additionData"));
        if (signed == null) {
            return reply(UNKNOWN_CARD, "0签约卡不存在");
        }
        Store.Card c = s.cards.get(signed.substring(signed.indexOf('|') + 1));
        String code = s.smsCodes.get("upop:" + c.phone);
        if (code == null || !code.equals(q.get("customDomin60"))) {
            return reply(WRONG_SMS_CODE, "0短信验证码错误");
        }
        s.smsCodes.remove("upop:" + c.phone);
        return debit(s, q, c, "0024");
    }

    /** 0028: the receipt of a stored order, 10 x (LL value). */
    private static Map<String, String> receipt(Store s, Map<String, String> q) {
        Store.Order o = s.orders.get(q.get("orderNo"));
        if (o == null) {
            return reply(UNKNOWN_ORDER, "0订单不存在");
        }
        Store.Merchant m = s.merchants.containsKey(o.merchantId) ? s.merchants.get(o.merchantId)
                : s.merchants.values().iterator().next();
        String pan = o.pan == null ? "" : o.pan.substring(0, 6) + "******" + o.pan.substring(o.pan.length() - 4);
        StringBuilder f48 = new StringBuilder();
        for (String v : new String[] {m.terminalNo, o.orderNo, m.merchantId, m.name, o.operator == null ? "" : o.operator, pan, o.certifNo,
                o.time.substring(0, 4) + "-" + o.time.substring(4, 6) + "-" + o.time.substring(6, 8),
                o.time.substring(8, 10) + ":" + o.time.substring(10, 12) + ":" + o.time.substring(12, 14),
                o.amount / 100 + "." + String.format("%02d", o.amount % 100)}) {
            ll(f48, v);
        }
        Map<String, String> r = ok();
        r.put("orderNo", o.orderNo);
        r.put("additionData", f48.toString());
        return r;
    }

    /** 0036: checks a receiving card and answers its holder's name. */
    private static Map<String, String> transferCheck(Store s, Map<String, String> q) {
        Store.Card c = s.cards.get(q.get("mainAccount"));
        if (c == null) {
            return reply(UNKNOWN_CARD, "0收款卡不存在");
        }
        Map<String, String> r = ok();
        r.put("name", c.holder);
        return r;
    }

    /** 0038: moves the amount from the paying card (F2, PIN in F52) to the receiving card (F48: LL no LL name). */
    private static Map<String, String> transfer(Store s, Map<String, String> q) {
        Store.Card from = s.cards.get(q.get("mainAccount"));
        if (from == null) {
            return reply(UNKNOWN_CARD, "0付款卡不存在");
        }
        String f48 = q.get("additionData");
        Store.Card to;
        try {
            int n = Integer.parseInt(f48.substring(0, 2));
            to = s.cards.get(f48.substring(2, 2 + n));
            String name = f48.substring(4 + n, 4 + n + Integer.parseInt(f48.substring(2 + n, 4 + n)));
            if (to == null || !to.holder.equals(name)) {
                return reply("0135", "0收款人信息不符");
            }
        } catch (RuntimeException e) {
            return reply(FORMAT_ERROR, "0收款信息格式错误");
        }
        if (q.get("pin") != null && !from.pin.equals(q.get("pin"))) {
            return reply(WRONG_PIN, "0密码错误");
        }
        Map<String, String> r = debit(s, q, from, "0038");
        if ("0000".equals(r.get("respCode"))) {
            to.balance += money(q.get("transMoney"));
        }
        return r;
    }

    /** 0042: keeps an offline e-cash record; the same thirdOrderNo again answers 0236 (already uploaded). */
    private static Map<String, String> offlineUpload(Store s, Map<String, String> q) {
        if (!s.cards.containsKey(q.get("mainAccount"))) {
            return reply(UNKNOWN_CARD, "0卡号无效");
        }
        for (Map<String, String> rec : s.offlineRecords) {
            if (q.get("thirdOrderNo") != null && q.get("thirdOrderNo").equals(rec.get("thirdOrderNo"))) {
                Map<String, String> r = reply("0236", "1记录已上送");
                r.put("orderNo", rec.get("orderNo"));
                return r;
            }
        }
        Store.Order o = order(s, q, q.get("mainAccount"), money(q.get("transMoney")), "0042");
        Map<String, String> rec = new LinkedHashMap<>(q);
        rec.put("orderNo", o.orderNo);
        s.offlineRecords.add(rec);
        Map<String, String> r = ok();
        r.put("orderNo", o.orderNo);
        return r;
    }

    /** 0044: city-card consume, SDCL01 request (answers MAC1 and a terminal number) or SDCL02 commit. */
    private static Map<String, String> cityCard(Store s, Map<String, String> q) {
        String f48 = q.get("additionData");
        if (f48 == null || f48.length() < 6) {
            return reply(FORMAT_ERROR, "0城联数据为空");
        }
        try {
            int[] p = {6};
            String city = lv(f48, p), cardNo = lv(f48, p);
            lv(f48, p);
            p[0] += 12; // terminal number
            long amount = Long.parseLong(f48.substring(p[0], p[0] + 12));
            p[0] += 12;
            String cardDealNo = lv(f48, p);
            if (f48.startsWith("SDCL01")) {
                p[0] += 12 + 14; // card balance, deal time
                String random = lv(f48, p);
                Store.Order o = order(s, q, cardNo, amount, "0044");
                String terminal = String.valueOf(1000 + s.orderSeq);
                byte[] mac = Crypto.des3(Crypto.hex(ReaderCard.MASTER_KEY),
                        Crypto.hex(String.format("%-16s", random + cardDealNo).replace(' ', '0').substring(0, 16)), true);
                StringBuilder r48 = new StringBuilder("SDCL11");
                ll(r48, Crypto.hexOf(mac).substring(0, 8));
                ll(r48, terminal);
                StubServer.log("city card " + city + " " + cardNo + " consume request " + amount);
                Map<String, String> r = ok();
                r.put("orderNo", o.orderNo);
                r.put("additionData", r48.toString());
                return r;
            }
            Store.Order o = s.orders.get(q.get("orderNo"));
            if (o == null) {
                return reply(UNKNOWN_ORDER, "0订单不存在");
            }
            lv(f48, p);
            p[0] += 14;
            if (!"00".equals(f48.substring(p[0], p[0] + 2))) {
                o.voided = true;
            }
            Map<String, String> r = ok();
            r.put("orderNo", o.orderNo);
            return r;
        } catch (RuntimeException e) {
            return reply(FORMAT_ERROR, "0城联数据格式错误");
        }
    }

    /** A reader that has not checked in: the server has no keys for it. */
    private static final class NoKeys extends RuntimeException {
    }

    private static String lv(String t, int[] p) {
        int n = Integer.parseInt(t.substring(p[0], p[0] + 2));
        String v = t.substring(p[0] + 2, p[0] + 2 + n);
        p[0] += 2 + n;
        return v;
    }

    // ---- card and PIN

    /** The card the request presents, after its PIN check, or the error reply. */
    private static Object card(Store s, Map<String, String> q) {
        Store.Keys keys = Store.KEYS.get(q.get("sn"));
        String device = q.containsKey("deviceType") ? q.get("deviceType") : "";
        boolean bt = device.equals("1004") || device.equals("1006") || device.equals("1007") || device.equals("1008");
        if (bt && keys == null) {
            throw new NoKeys();
        }
        String f48 = q.containsKey("additionData") ? q.get("additionData") : "";
        StringBuilder clear = new StringBuilder();
        for (String f : new String[] {"mainAccount", "track2", "track3", "additionData", "icCardData"}) {
            if (q.get(f) != null) {
                clear.append(q.get(f)).append('|');
            }
        }
        // Readers encipher track data under the track key of their check-in, or (audio readers) under the master key.
        byte[] mk = Crypto.hex(ReaderCard.MASTER_KEY);
        List<byte[]> trackKeys = new ArrayList<>();
        List<byte[]> pinKeys = new ArrayList<>();
        if (keys != null) {
            trackKeys.add(keys.tdk);
            pinKeys.add(keys.pik);
        }
        trackKeys.add(mk);
        pinKeys.add(mk);
        for (byte[] k : trackKeys) {
            clear.append(decipher(f48, k));
        }
        Store.Card card = null;
        for (Store.Card c : s.cards.values()) {
            if (c.pan.equals(q.get("mainAccount")) || clear.indexOf(c.pan) >= 0) {
                card = c;
            }
        }
        if (card == null) {
            return reply(UNKNOWN_CARD, "0无效卡号");
        }
        List<String> pins = new ArrayList<>();
        if (q.get("pin") != null && q.get("pin").matches("\\d{4,12}")) {
            pins.add(q.get("pin"));
        }
        boolean phoneKeyboard = device.matches("000[1-5]");
        if (phoneKeyboard && f48.endsWith(card.pin)) {
            pins.add(card.pin);
        }
        if (device.equals("0006")) {
            pins.addAll(nfcPin(f48));
        }
        for (byte[] k : pinKeys) {
            for (String f : new String[] {f48, q.get("pin")}) {
                for (int i = 0; f != null && i + 16 <= f.length(); i++) {
                    String w = f.substring(i, i + 16);
                    if (w.matches("[0-9A-Fa-f]{16}")) {
                        String p = Crypto.pinFromBlock(w, k, card.pan);
                        if (p != null) {
                            pins.add(p);
                        }
                    }
                }
            }
        }
        boolean pinRequired = phoneKeyboard || device.equals("0006");
        if (pins.contains(card.pin) || (pins.isEmpty() && !pinRequired)) {
            return card;
        }
        return reply(WRONG_PIN, "0密码错误");
    }

    /** Track data enciphered under the track key: every hex window of F48, deciphered, as text. */
    private static String decipher(String f48, byte[] tdk) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i + 16 <= f48.length(); i++) {
            String w = f48.substring(i, Math.min(f48.length(), i + 48));
            w = w.substring(0, w.length() / 16 * 16);
            if (w.matches("[0-9A-Fa-f]+")) {
                b.append(Crypto.hexOf(Crypto.des3(tdk, Crypto.hex(w), false))).append('|');
            }
        }
        return b.toString();
    }

    /** The PIN of an NFC F48: E[0:32] + IC data + E[32:], E = the app's encoding of PIN + "FF". */
    private static List<String> nfcPin(String f48) {
        List<String> pins = new ArrayList<>();
        for (int tail = 16; 32 + tail <= f48.length(); tail += 16) {
            String e = f48.substring(0, 32) + f48.substring(f48.length() - tail);
            for (String k : Crypto.KEYS) {
                String d = Crypto.decode(e, k);
                if (d != null && d.endsWith("FF")) {
                    pins.add(d.substring(0, d.length() - 2));
                }
            }
        }
        return pins;
    }

    private static long money(String v) {
        try {
            return v == null ? 0 : Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> cast(Object o) {
        return (Map<String, String>) o;
    }

    static String text(byte[] b) {
        return new String(b, StandardCharsets.UTF_8);
    }
}
