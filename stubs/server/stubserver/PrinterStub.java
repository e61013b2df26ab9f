package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;

/**
 * Stand-in for the Wi-Fi receipt printer: a raw TCP listener on 127.0.0.1 (port 19100 by default; the app's
 * Wi-Fi printer IP/port setting points at it) that keeps every byte it receives, so a run can read the
 * receipt (GBK text).
 */
public final class PrinterStub {

    public static final int DEFAULT_PORT = 19100;

    private static ServerSocket socket;
    private static final ByteArrayOutputStream RECEIVED = new ByteArrayOutputStream();

    private PrinterStub() {
    }

    public static synchronized void start(int port) throws IOException {
        stop();
        clear();
        final ServerSocket ss = new ServerSocket(port, 10, InetAddress.getByName("127.0.0.1"));
        socket = ss;
        Thread t = new Thread(() -> {
            while (!ss.isClosed()) {
                try (Socket c = ss.accept(); InputStream in = c.getInputStream()) {
                    byte[] buf = new byte[4096];
                    for (int n; (n = in.read(buf)) > 0; ) {
                        synchronized (RECEIVED) {
                            RECEIVED.write(buf, 0, n);
                        }
                    }
                } catch (IOException e) {
                    // closed, or the client went away
                }
            }
        }, "printer-stub");
        t.setDaemon(true);
        t.start();
    }

    public static synchronized void stop() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
            socket = null;
        }
    }

    /** Everything printed since start (or the last clear), as bytes. */
    public static byte[] received() {
        synchronized (RECEIVED) {
            return RECEIVED.toByteArray();
        }
    }

    /** Everything printed since start (or the last clear), as GBK text. */
    public static String receivedText() {
        return new String(received(), Charset.forName("GBK"));
    }

    public static void clear() {
        synchronized (RECEIVED) {
            RECEIVED.reset();
        }
    }
}
