/*
 * Stand-in for the Newland ME3x reader SDK (com.newland.**), a vendor device SDK that no registry serves.
 * Only what the app calls; the reader "holds" the card and PIN set in standin.ReaderCard.
 */
package com.newland.cswiper;

import android.content.Context;
import android.media.AudioManager;

import com.newland.mtype.util.ISOUtils;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import standin.ReaderCard;

/**
 * The audio-jack swiper: swipes the card of ReaderCard and decodes it. The tracks come encrypted under
 * ReaderCard.MASTER_KEY (3DES-ECB over track 2 then track 3, each as BCD digits with '=' as D, F-padded
 * to whole 8-byte blocks). With no card the swipe times out.
 */
public class CSwiperController {

    public enum CSwiperControllerState {
        STATE_IDLE, STATE_WAITING_FOR_DEVICE, STATE_RECORDING, STATE_DECODING
    }

    public enum DecodeResult {
        DECODE_SUCCESS, DECODE_SWIPE_FAIL, DECODE_CRC_ERROR, DECODE_COMM_ERROR, DECODE_UNKNOWN_ERROR
    }

    public interface CSwiperStateChangedListener {
        void onCardSwipeDetected();

        void onDecodeCompleted(String formatID, String ksn, String encTracks, int track1Length, int track2Length,
                int track3Length, String randomNumber, String maskedPAN, String expiryDate, String cardHolderName);

        void onDecodeError(DecodeResult decodeResult);

        void onDecodingStart();

        void onDevicePlugged();

        void onDeviceUnplugged();

        void onError(int code, String msg);

        void onInterrupted();

        void onNoDeviceDetected();

        void onTimeout();

        void onWaitingForCardSwipe();

        void onWaitingForDevice();
    }

    /** The swiper's key serial number. */
    private static final String KSN = "FFFF0005000000E00001";

    private final Context context;
    private final CSwiperStateChangedListener listener;
    private volatile CSwiperControllerState state = CSwiperControllerState.STATE_IDLE;
    private volatile Thread worker;

    public CSwiperController(Context context, CSwiperStateChangedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void startCSwiper() {
        state = CSwiperControllerState.STATE_RECORDING;
        worker = new Thread(new Runnable() {
            public void run() {
                listener.onWaitingForCardSwipe();
                if (!ReaderCard.waitForCard() || Thread.currentThread() != worker) {
                    if (Thread.currentThread() == worker) {
                        state = CSwiperControllerState.STATE_IDLE;
                        listener.onTimeout();
                    }
                    return;
                }
                listener.onCardSwipeDetected();
                state = CSwiperControllerState.STATE_DECODING;
                listener.onDecodingStart();
                String pan = ReaderCard.pan;
                String t2 = ReaderCard.track2;
                String t3 = ReaderCard.track3 == null ? "" : ReaderCard.track3;
                byte[] random = new byte[8];
                new SecureRandom().nextBytes(random);
                String masked = pan.substring(0, 6) + pan.substring(6, pan.length() - 4).replaceAll(".", "*")
                        + pan.substring(pan.length() - 4);
                state = CSwiperControllerState.STATE_IDLE;
                // Track 1 is never given: its length is always 0 and the holder name empty, where
                // a swipe of a card with track 1 reports them.
                listener.onDecodeCompleted("00", KSN, encrypt(t2) + encrypt(t3), 0, t2.length(), t3.length(),
                        ISOUtils.hexString(random), masked, ReaderCard.expiry, "");
            }
        }, "newland-cswiper");
        worker.start();
    }

    public void stopCSwiper() {
        worker = null;
        state = CSwiperControllerState.STATE_IDLE;
    }

    public void deleteCSwiper() {
        stopCSwiper();
    }

    public byte[] getCSwiperKsn() {
        return KSN.getBytes();
    }

    public CSwiperControllerState getCSwiperState() {
        return state;
    }

    /** The swiper sits in the headset jack. */
    public boolean isDevicePresent() {
        return ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).isWiredHeadsetOn();
    }

    private static String encrypt(String track) {
        if (track.length() == 0) {
            return "";
        }
        StringBuilder s = new StringBuilder(track.replace('=', 'D'));
        while (s.length() % 16 != 0) {
            s.append('F');
        }
        try {
            byte[] k = ISOUtils.hex2byte(ReaderCard.MASTER_KEY + ReaderCard.MASTER_KEY.substring(0, 16));
            Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "DESede"));
            return ISOUtils.hexString(c.doFinal(ISOUtils.hex2byte(s.toString())));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
