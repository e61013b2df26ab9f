package com.fenvetix.cswiper4;

import android.content.Context;

/**
 * The swiper's public interface over CSwiper, which runs the protocol over the audio link and reports through
 * the listener.
 */
public class CSwiperController {

	public enum CSwiperControllerState {
		STATE_IDLE, STATE_WAITING_FOR_DEVICE, STATE_RECORDING, STATE_DECODING
	}

	public enum DecodeResult {
		DECODE_SWIPE_FAIL, DECODE_CRC_ERROR, DECODE_COMM_ERROR, DECODE_UNKNOWN_ERROR
	}

	public interface CSwiperStateChangedListener {
		void onCardSwipeDetected();

		void onDecodeCompleted(String formatID, String ksn, String encTracks, int track1Length, int track2Length,
				int track3Length, String randomNumber, String maskedPAN, String expiryDate, String cardHolderName);

		void onDecodeError(DecodeResult decodeResult);

		void onDecodingStart();

		void onDevicePlugged();

		void onDeviceUnplugged();

		void onError(int errorCode, String message);

		void onInterrupted();

		void onNoDeviceDetected();

		void onTimeout();

		void onWaitingForCardSwipe();

		void onWaitingForDevice();
	}

	private final CSwiper cswiper;

	public CSwiperController(Context context, CSwiperStateChangedListener listener) {
		cswiper = new CSwiper(context, listener);
	}

	public void startCSwiper() {
		cswiper.startCSwiper();
	}

	public void stopCSwiper() {
		cswiper.stopCSwiper();
	}

	public void deleteCSwiper() {
		cswiper.deleteCSwiper();
	}

	public String getCSwiperKsn() {
		return cswiper.getKSN();
	}

	public boolean isDevicePresent() {
		return cswiper.isDevicePresent();
	}
}
