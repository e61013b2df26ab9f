package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

/**
 * Stand-in for the "AC" audio-jack card swiper (device 0002) at the far end of the FSK audio link
 * ({@link com.a3650.fsk.io.FskSocket}). It answers the frames of com.fenvetix.cswiper4.CommandConstant: the
 * serial number and firmware version, and a swipe of the card that {@link ReaderCard} holds (track 2 enciphered
 * by {@link CardCrypto}), or a timeout when none comes. Replies go out with a two-byte length (high byte first).
 */
public class FskSwiper {

    /** Where the reader's replies go: the phone's side of the audio link. */
    public interface Line {
        void send(byte[] data);
    }

    /** The reader's serial number, in ASCII as it sends it. */
    public static final String SERIAL = "AC15000002";
    private static final String VERSION = "V1.0.03";
    private static final Charset ASCII = Charset.forName("US-ASCII");

    private volatile boolean cancelled;

    public void receive(byte[] f, Line line) {
        if (f.length < 6 || f[0] != 0x02 || f[1] != 0x02) {
            return;
        }
        switch (f[2]) {
            case 0x00:
                line.send(reply(f[2], 0x00, concat(SERIAL.getBytes(ASCII), VERSION.getBytes(ASCII))));
                break;
            case 0x03:
                swipe(f, line);
                break;
            case 0x04:
                cancel();
                break;
            default:
                break;
        }
    }

    public void cancel() {
        cancelled = true;
    }

    private void swipe(byte[] f, final Line line) {
        final int ctrlMode = f[6];
        int rndLen = f[8];
        final byte[] random = rndLen > 0 ? slice(f, 9, rndLen) : CardCrypto.random(8);
        cancelled = false;
        line.send(reply((byte) 0x03, 0x80, new byte[0]));
        new Thread("fsk-swiper") {
            @Override
            public void run() {
                boolean card = ReaderCard.waitForCard();
                if (cancelled) {
                    return;
                }
                line.send(card ? reply((byte) 0x03, 0x00, cardData(ctrlMode, random))
                        : reply((byte) 0x03, 0x01, new byte[0]));
            }
        }.start();
    }

    private static byte[] cardData(int ctrlMode, byte[] random) {
        byte[] tracks = CardCrypto.encTrack2();
        byte[] serial = SERIAL.getBytes(ASCII);
        byte[] pan = CardCrypto.maskedPan().getBytes(ASCII);
        byte[] head = {0, (byte) tracks.length, 0, (byte) random.length, (byte) serial.length, (byte) pan.length};
        byte[] data = concat(head, tracks, random, serial, pan, ReaderCard.expiry.getBytes(ASCII));
        return (ctrlMode & 0x02) != 0 ? concat(data, CardCrypto.mac(data)) : data;
    }

    private static byte[] reply(byte code, int status, byte[] data) {
        byte[] head = {0x02, 0x02, code, (byte) status, (byte) (data.length >> 8), (byte) data.length};
        byte[] body = concat(head, data);
        return concat(new byte[] {(byte) (body.length >> 8), (byte) body.length}, body);
    }

    private static byte[] slice(byte[] b, int off, int len) {
        byte[] s = new byte[len];
        System.arraycopy(b, off, s, 0, len);
        return s;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }
}
