package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the app's back end, which can't be had: the business server (account actions as JSON with an
 * encoded ACTION_INFO, the web bundle and the business platform's page), the update server, the payment
 * server (payment messages, see {@link PaymentServer}) and the signature upload, on one HTTP server on
 * 127.0.0.1 (port 18080 by default; res/raw/config points the app at it). Every answer is computed from the
 * request and the {@link Store}. A request goes by its path and body: the business server's *.action paths
 * under /business/ (login.action, requestModifyPassword.action, requestFindPassword.action,
 * requestCheckCode.action, errorInfo.action, downloadFile.action, home.action, login/loginByWap.action), a
 * payment message (any path, e.g. /payment), multipart (the signature upload, e.g. /signImage), /update (the
 * update check), *.apk, /logUpload/, the life-service catalogue /sdp/ (see {@link LifeServices}), and any other
 * GET (the user agreement page, e.g. /intro.html).
 */
public final class StubServer {

    public static final int DEFAULT_PORT = 18080;
    /** ACTION_RETURN_CODE of a successful business action. */
    static final String OK = "000000";
    static final String BUSINESS = "/business/";

    private static HttpServer server;
    private static ExecutorService pool;
    static volatile Store store;
    private static byte[] bundle;

    private StubServer() {
    }

    /** Starts the server on 127.0.0.1:port with a fresh state. */
    public static synchronized void start(int port) throws IOException {
        stop();
        store = new Store();
        for (int tries = 0; server == null; tries++) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            } catch (java.net.BindException e) {
                // another run on this machine holds the port: wait for it, up to two minutes
                if (tries == 1200) {
                    throw e;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ie) {
                    throw e;
                }
            }
        }
        server.createContext("/", StubServer::handle);
        pool = Executors.newCachedThreadPool();
        server.setExecutor(pool);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            pool.shutdownNow();
            server = null;
        }
    }

    /** The last SMS check code sent to this phone (what its owner reads on the phone), or null. */
    public static String smsCode(String phone) {
        return store.smsCodes.get(phone);
    }

    /** The balance of a card, in fen (what its bank shows its holder). */
    public static long balance(String pan) {
        return store.cards.get(pan).balance;
    }

    /** Configures the version that the update check offers, and whether it is forced. */
    public static void offerVersion(int verCode, String verName, boolean forced) {
        store.verCode = verCode;
        store.verName = verName;
        store.verForced = forced;
    }

    /** Start command: the server on 127.0.0.1 (port = first argument, 18080 by default) and the Wi-Fi printer on 19100. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        PrinterStub.start(PrinterStub.DEFAULT_PORT);
        System.out.println("stand-in server on http://127.0.0.1:" + port + "/, Wi-Fi printer on 127.0.0.1:" + PrinterStub.DEFAULT_PORT);
    }

    static void log(String text) {
        System.out.println("[stubserver] " + text);
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String lower = path.toLowerCase();
            byte[] body = read(ex.getRequestBody());
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).toLowerCase();
            Map<String, String> query = form(ex.getRequestURI().getRawQuery());
            log(ex.getRequestMethod() + " " + ex.getRequestURI());
            if (lower.startsWith("/sdp/icon/")) {
                String name = path.substring(path.lastIndexOf('/') + 1);
                send(ex, LifeServices.hasIcon(name) ? 200 : 404, "image/png", LifeServices.hasIcon(name) ? LifeServices.ICON : new byte[0]);
            } else if (lower.startsWith("/sdp/version") || lower.startsWith("/sdp/businesses")) {
                Map<String, Object> c = LifeServices.catalogue(base(ex), query);
                json(ex, lower.startsWith("/sdp/version") ? Json.obj("version", c.get("version")) : c);
            } else if (lower.endsWith(".apk")) {
                send(ex, 200, "application/vnd.android.package-archive", apk());
            } else if (type.startsWith("multipart/form-data")) {
                json(ex, Signatures.upload(store, ex.getRequestHeaders().getFirst("Content-Type"), body));
            } else if (lower.endsWith("downloadfile.action")) {
                bundle(ex, query);
            } else if (lower.endsWith("home.action") || lower.endsWith("loginbywap.action")) {
                Map<String, String> f = form(new String(body, StandardCharsets.UTF_8));
                f.putAll(query);
                html(ex, Page.render(store, f));
            } else if (lower.endsWith(".action") || lower.startsWith(BUSINESS)) {
                json(ex, Business.handle(store, path.substring(path.lastIndexOf('/') + 1), new String(body, StandardCharsets.UTF_8)));
            } else if (PaymentServer.parse(new String(body, StandardCharsets.UTF_8)) != null || lower.contains("pay")) {
                byte[] reply = PaymentServer.handle(store, new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                send(ex, 200, "text/plain; charset=UTF-8", reply);
            } else if (lower.contains("update")) {
                json(ex, update(ex));
            } else if (lower.contains("log")) {
                store.logs.add(new String(body, StandardCharsets.UTF_8));
                json(ex, Business.ok(null));
            } else if ("GET".equals(ex.getRequestMethod())) {
                html(ex, "<html><head><meta charset=\"utf-8\"><title>User agreement</title></head><body>"
                        + "<h3>User agreement (stand-in)</h3><p>Payments run against the stand-in server.</p></body></html>");
            } else {
                json(ex, Business.handle(store, path.substring(path.lastIndexOf('/') + 1), new String(body, StandardCharsets.UTF_8)));
            }
        } catch (Exception e) {
            log("error: " + e);
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** The update check: the server's configured version; the app compares it with its own. */
    private static Map<String, Object> update(HttpExchange ex) {
        Store s = store;
        byte[] apk = apk();
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("option", s.verForced ? "force" : "");
        r.put("verCode", s.verCode);
        r.put("verName", s.verName);
        r.put("size", (apk.length / 1024 + 1) + "KB");
        r.put("date", String.format("%tF", new java.util.Date()));
        r.put("updateUrl", base(ex) + "/download/update.apk");
        return r;
    }

    private static String base(HttpExchange ex) {
        return "http://" + ex.getLocalAddress().getHostString() + ":" + ex.getLocalAddress().getPort();
    }

    /** The web bundle: 304 when the app's md5 is the current etag, else 200 with QDEtag and the zip. */
    private static void bundle(HttpExchange ex, Map<String, String> query) throws IOException {
        byte[] zip = bundleZip();
        String etag = Crypto.md5(zip);
        if (etag.equalsIgnoreCase(query.get("md5"))) {
            ex.sendResponseHeaders(304, -1);
            return;
        }
        ex.getResponseHeaders().set("QDEtag", etag);
        send(ex, 200, "application/zip", zip);
    }

    static synchronized byte[] bundleZip() {
        if (bundle == null) {
            bundle = zip(new String[][] {
                {"index.html", "<html><head><meta charset=\"utf-8\"><script src=\"js/qdpay.js\"></script></head>"
                        + "<body><p>qdpay_base bundle</p></body></html>"},
                {"js/qdpay.js", Page.SCRIPT}});
        }
        return bundle;
    }

    private static byte[] apk() {
        return zip(new String[][] {{"AndroidManifest.xml", "<manifest package=\"cn.com.privador.android.payment\" android:versionCode=\""
                + store.verCode + "\" android:versionName=\"" + store.verName + "\"/>"}});
    }

    private static byte[] zip(String[][] entries) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ZipOutputStream z = new ZipOutputStream(out);
            for (String[] e : entries) {
                ZipEntry entry = new ZipEntry(e[0]);
                entry.setTime(0);
                z.putNextEntry(entry);
                z.write(e[1].getBytes(StandardCharsets.UTF_8));
                z.closeEntry();
            }
            z.close();
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static Map<String, String> form(String text) {
        Map<String, String> m = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) {
            return m;
        }
        for (String kv : text.split("&")) {
            int eq = kv.indexOf('=');
            try {
                if (eq > 0) {
                    m.put(URLDecoder.decode(kv.substring(0, eq), "UTF-8"), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
                }
            } catch (Exception e) {
                m.put(kv.substring(0, eq), kv.substring(eq + 1));
            }
        }
        return m;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void json(HttpExchange ex, Map<String, Object> r) throws IOException {
        send(ex, 200, "application/json; charset=UTF-8", Json.write(r).getBytes(StandardCharsets.UTF_8));
    }

    private static void html(HttpExchange ex, String page) throws IOException {
        send(ex, 200, "text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            OutputStream o = ex.getResponseBody();
            o.write(data);
            o.close();
        }
    }
}
