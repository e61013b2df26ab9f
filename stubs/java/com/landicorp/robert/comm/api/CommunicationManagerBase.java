package com.landicorp.robert.comm.api;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.landicorp.liu.comm.api.DownloadCallback;
import com.landicorp.liu.comm.api.FrameUtil;
import com.landicorp.liu.comm.api.ReaderState;
import com.landicorp.liu.comm.api.ReplyType;
import com.landicorp.robert.comm.packet.CommPackage;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the Landi reader's transport (the Bluetooth / audio link of the vendor SDK) with the reader
 * at its far end. There is no device here: each request goes out as a link frame (FrameUtil /
 * CommandPacket), the stand-in reader ({@link ReaderStandIn}) takes it apart with CommPackage, answers it
 * as a reader would from the card and PIN that a run sets on standin.ReaderCard, and its answer comes back
 * as a frame that is checked and unpacked again before the reader library sees it. A reader with no card
 * (or no PIN typed) answers nothing and the exchange times out.
 */
public abstract class CommunicationManagerBase {

	public enum CommunicationMode {
		MODE_DUPLEX, MODE_MASTERSLAVE
	}

	/** Device search results. */
	public interface DeviceSearchListener {
		void discoverOneDevice(DeviceInfo device);

		void discoverComplete();
	}

	private static Link link;

	public static synchronized CommunicationManagerBase getInstance(DeviceInfo.DevChannel channel, Context context) {
		if (link == null) {
			link = new Link();
		}
		return link;
	}

	/** The stand-in finds no readers by itself: Bluetooth readers are chosen from the paired devices. */
	public static void searchDevices(DeviceSearchListener listener, boolean searchAudio, boolean searchRs232Port,
			long timeoutMillis, Context context) {
		if (listener != null) {
			listener.discoverComplete();
		}
	}

	public static void stopSearchDevices() {
	}

	/** @return 0 when the link is up */
	public abstract int openDevice(String identifier);

	public abstract int openDevice(String identifier, CommunicationCallBack callback, CommunicationMode mode);

	/** Sends without waiting for an answer. @return 0 when sent */
	public abstract int exchangeData(List<Byte> data, int timeoutMillis);

	/** Sends and delivers the reader's answer, a timeout or an error to callback. @return 0 when sent */
	public abstract int exchangeData(List<Byte> data, int timeoutMillis, CommunicationCallBack callback);

	public abstract void cancelExchange();

	public abstract void closeDevice();

	public abstract boolean isConnected();

	public abstract void breakOpenProcess();

	public abstract void downLoad(String path, DownloadCallback callback);

	private static final class Link extends CommunicationManagerBase {
		private final ExecutorService reader = Executors.newSingleThreadExecutor();
		private volatile boolean connected;
		private volatile int exchangeId;
		private short sequence;

		@Override
		public int openDevice(String identifier) {
			// Reaches no device: any identifier in Bluetooth address form opens the link, so an
			// address with no reader behind it still gives 0, which a real link could not.
			connected = identifier != null && BluetoothAdapter.checkBluetoothAddress(identifier.toUpperCase());
			return connected ? 0 : -1;
		}

		@Override
		public int openDevice(String identifier, CommunicationCallBack callback, CommunicationMode mode) {
			return openDevice(identifier);
		}

		@Override
		public int exchangeData(List<Byte> data, int timeoutMillis) {
			return connected ? 0 : -1;
		}

		@Override
		public int exchangeData(List<Byte> data, int timeoutMillis, final CommunicationCallBack callback) {
			if (!connected) {
				return -1;
			}
			final byte[] frame = FrameUtil.packBluetoothFrame(new ReaderState(ReplyType.TYPE_D, data)).toBytes();
			final int id = ++exchangeId;
			final short seq = sequence++;
			callback.onSendOK();
			reader.execute(new Runnable() {
				@Override
				public void run() {
					CommPackage request = new CommPackage(frame);
					if (!intact(request, frame)) {
						callback.onError(request.getStatus(), "bad frame");
						return;
					}
					byte[] answer = ReaderStandIn.answer(request.getData());
					if (id != exchangeId) {
						return; // cancelled
					}
					if (answer == null) {
						// timeoutMillis is never waited out here: a reader with nothing to answer
						// gives onTimeout as soon as the worker reaches the request.
						callback.onTimeout();
						return;
					}
					byte[] replyFrame = new CommPackage(answer, CommPackage.TYPE_D, seq, true).getRawFrame();
					CommPackage reply = new CommPackage(replyFrame);
					if (!intact(reply, replyFrame)) {
						callback.onError(reply.getStatus(), "bad frame");
					} else {
						callback.onReceive(reply.getData());
					}
				}
			});
			return 0;
		}

		@Override
		public void cancelExchange() {
			exchangeId++;
		}

		@Override
		public void closeDevice() {
			connected = false;
		}

		@Override
		public boolean isConnected() {
			return connected;
		}

		@Override
		public void breakOpenProcess() {
		}

		@Override
		public void downLoad(String path, DownloadCallback callback) {
			File f = path == null ? null : new File(path);
			if (f == null || !f.isFile()) {
				callback.onDownloadError(-1);
				return;
			}
			// Nothing is sent to the reader: progress jumps straight to the full file length and
			// the download is reported complete.
			callback.onDownloadProgress((int) f.length(), (int) f.length());
			callback.onDownloadComplete();
		}
	}

	/** A whole frame whose check byte matches: type through check byte XOR to zero. */
	static boolean intact(CommPackage pkg, byte[] frame) {
		return pkg.getStatus() == CommPackage.STATUS_OK
				&& CommPackage.xorChecksum(frame, 1, 5 + pkg.getDataLength() + 1) == 0;
	}
}
