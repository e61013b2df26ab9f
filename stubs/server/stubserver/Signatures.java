/*
 * Splits a multipart/form-data signature upload into named parts by scanning the raw bytes for the
 * boundary delimiter. It rejects an image that does not begin with the PNG signature, an unknown
 * order, and type "1" for an order that is not voided. Otherwise it files the image in the shared
 * Store under order number plus type, while holding the Store's lock.
 */
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Part of the stand-in servers: the signature upload (SIGN_IMAGE_URL, multipart/form-data with SIGN_IMAGE,
 * PAY_ORDER_ID, SP, TYPE, PHONE). It keeps the PNG against the order and the pay ("0") or void ("1") type.
 */
final class Signatures {

    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G'};

    private Signatures() {
    }

    static Map<String, Object> upload(Store s, String contentType, byte[] body) {
        int b = contentType.indexOf("boundary=");
        if (b < 0) {
            return Business.error("200001", "no boundary");
        }
        String boundary = contentType.substring(b + 9).replace("\"", "").split(";")[0].trim();
        Map<String, byte[]> parts = parts(body, ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1));
        byte[] image = parts.get("SIGN_IMAGE");
        String orderNo = text(parts.get("PAY_ORDER_ID"));
        String type = text(parts.get("TYPE"));
        if (image == null || image.length < 4 || !startsWith(image, PNG, 0)) {
            return Business.error("200002", "签名图片无效");
        }
        synchronized (s) {
            Store.Order o = s.orders.get(orderNo);
            if (o == null) {
                return Business.error("200003", "订单不存在");
            }
            if ("1".equals(type) && !o.voided) {
                return Business.error("200004", "订单未撤销");
            }
            s.signatures.put(orderNo + "/" + ("1".equals(type) ? "1" : "0"), image);
            StubServer.log("signature for order " + orderNo + " type " + type + ": " + image.length + " bytes");
        }
        return Business.ok(null);
    }

    private static String text(byte[] v) {
        return v == null ? "" : new String(v, StandardCharsets.UTF_8).trim();
    }

    /** The parts of a multipart body by their form name. */
    static Map<String, byte[]> parts(byte[] body, byte[] delim) {
        Map<String, byte[]> m = new LinkedHashMap<>();
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 2 <= body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delim, start);
            if (headEnd < 0 || next < 0) {
                break;
            }
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            int n = head.indexOf("name=\"");
            if (n >= 0) {
                String name = head.substring(n + 6, head.indexOf('"', n + 6));
                int end = next - 2; // the CRLF before the delimiter
                byte[] v = new byte[Math.max(0, end - (headEnd + 4))];
                System.arraycopy(body, headEnd + 4, v, 0, v.length);
                m.put(name, v);
            }
            pos = next;
        }
        return m;
    }

    private static int indexOf(byte[] a, byte[] p, int from) {
        for (int i = from; i <= a.length - p.length; i++) {
            if (startsWith(a, p, i)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean startsWith(byte[] a, byte[] p, int at) {
        for (int j = 0; j < p.length; j++) {
            if (a[at + j] != p[j]) {
                return false;
            }
        }
        return true;
    }
}
