package com.bbpos.cswiper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

import standin.CardCrypto;
import standin.ReaderCard;

/**
 * Stand-in for the BBPOS audio-jack swiper SDK (device 0004). The swiper reads the card that {@link ReaderCard}
 * holds on a worker thread and reports on the main thread, as the SDK does: a swipe gives the decode data (track
 * 2 enciphered by {@link CardCrypto}, the swiper's random and KSN), no card a timeout.
 */
public class CSwiperController {

    public enum CSwiperControllerState {
        STATE_IDLE, STATE_WAITING_FOR_DEVICE, STATE_RECORDING, STATE_DECODING
    }

    public enum DecodeResult {
        DECODE_SWIPE_FAIL, DECODE_CRC_ERROR, DECODE_COMM_ERROR, DECODE_UNKNOWN_ERROR
    }

    public enum PINKey {
        ENTER, CANCEL, CLEAR, DIGIT
    }

    public interface CSwiperStateChangedListener {
        void onCardSwipeDetected();

        void onDecodeCompleted(HashMap<String, String> decodeData);

        void onDecodeError(DecodeResult decodeResult);

        void onDevicePlugged();

        void onDeviceUnplugged();

        void onEPBDetected();

        void onError(int errorState, String message);

        void onGetKsnCompleted(String ksn);

        void onInterrupted();

        void onNoDeviceDetected();

        void onPinEntryDetected(PINKey pinKey);

        void onTimeout();

        void onWaitingForCardSwipe();

        void onWaitingForDevice();

        void onWaitingForPinEntry();
    }

    /** The swiper's key serial number. */
    public static final String KSN = "FFFF0415000400E00001";

    private final CSwiperStateChangedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile CSwiperControllerState state = CSwiperControllerState.STATE_IDLE;
    private volatile int session;
    private boolean detectDeviceChange;

    private CSwiperController(CSwiperStateChangedListener listener) {
        this.listener = listener;
    }

    public static CSwiperController createInstance(Context context, CSwiperStateChangedListener listener) {
        return new CSwiperController(listener);
    }

    /**
     * The flag is only stored: this stub never calls onDevicePlugged or onDeviceUnplugged, which
     * the BBPOS SDK sends when detection is on and a swiper is plugged in or pulled out.
     */
    public void setDetectDeviceChange(boolean detect) {
        detectDeviceChange = detect;
    }

    public CSwiperControllerState getCSwiperState() {
        return state;
    }

    /**
     * Answers the fixed KSN with no device exchange, where the BBPOS SDK reads it from the swiper.
     */
    public void getCSwiperKsn() {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onGetKsnCompleted(KSN);
            }
        });
    }

    public void startCSwiper() {
        if (state != CSwiperControllerState.STATE_IDLE) {
            throw new IllegalStateException("swiper busy");
        }
        // Goes straight to recording; this stub never sets STATE_WAITING_FOR_DEVICE or
        // STATE_DECODING, which the BBPOS SDK moves through.
        state = CSwiperControllerState.STATE_RECORDING;
        final int mine = ++session;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onWaitingForCardSwipe();
            }
        });
        new Thread("bbpos-swiper") {
            @Override
            public void run() {
                final boolean card = ReaderCard.waitForCard();
                final HashMap<String, String> data = card ? decode() : null;
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (mine != session) {
                            return;
                        }
                        state = CSwiperControllerState.STATE_IDLE;
                        if (data == null) {
                            listener.onTimeout();
                        } else {
                            listener.onCardSwipeDetected();
                            listener.onDecodeCompleted(data);
                        }
                    }
                });
            }
        }.start();
    }

    public void stopCSwiper() {
        session++;
        state = CSwiperControllerState.STATE_IDLE;
    }

    public void deleteCSwiper() {
        stopCSwiper();
    }

    private static HashMap<String, String> decode() {
        byte[] tracks = CardCrypto.encTrack2();
        HashMap<String, String> m = new HashMap<String, String>();
        m.put("formatID", "38");
        m.put("ksn", KSN);
        m.put("encTracks", CardCrypto.hex(tracks));
        m.put("track1Length", "0");
        m.put("track2Length", String.valueOf(ReaderCard.track2.length()));
        m.put("track3Length", "0");
        m.put("randomNumber", CardCrypto.hex(CardCrypto.random(8)));
        m.put("maskedPAN", CardCrypto.maskedPan());
        m.put("expiryDate", ReaderCard.expiry);
        m.put("cardholderName", "");
        return m;
    }

    private void post(Runnable r) {
        main.post(r);
    }
}
