/*
 * Runs socket I/O on its own HandlerThread. The private connect, send, receive and disconnect
 * methods each queue a message to a SocketHandler, whose handleMessage executes them one at a time
 * on that thread, in the order they were queued. Subclasses supply the socket through
 * createSocket2, which is called on the handler thread when the connect message is handled.
 * Outcomes are posted to the main looper. The volatile connected flag is written on the handler
 * thread, while operator and thread are replaced under this object's lock. Incoming frames are a
 * two-byte big-endian length followed by that many body bytes.
 */
package com.landicorp.mpos.socket;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public abstract class AbstractSocket {
	private SocketHandler operator;
	/**
	 * Volatile because it is set on the handler thread and read by callers on other threads.
	 */
	private volatile boolean connected = false;
	private HandlerThread thread;
	private ConnectionListener listener;
	private static final String TAG = "AbstracSocket";
	/**
	 * Every completion runnable is posted here, so listener access happens on the main thread.
	 */
	private Handler mainHandler = new Handler(Looper.getMainLooper());
	
	public AbstractSocket() {
	}
	
	private void setListener(ConnectionListener listener) {
		this.listener = listener;
	}
	
	public abstract Socket createSocket2() throws Exception;
	
	private synchronized void connect() {
		// quitSafely lets the already-queued close run before the old looper stops. A new thread
		// and handler always replace the old ones.
		if (connected) {
			operator.requestClose();
			thread.quitSafely();
			operator = null;
			thread = null;
		}
		thread = new HandlerThread("SocketOperator");
		thread.start();
		operator = new SocketHandler(thread.getLooper());
		operator.requestConnect();
	}
	
	private synchronized void send(byte[] data) {
		// With no handler the data is dropped silently. Otherwise it queues behind any pending
		// connect, so a send issued right after connect runs once the socket exists.
		if (operator != null) operator.requestSend(data);
	}
	
	private synchronized void receive() {
		if (operator != null) operator.requestReceive();
	}
	
	private synchronized void disconnect() {
		// Before the connect message has completed, the flag is still false and nothing is queued.
		if (connected) operator.requestClose();
	}

	/**
	 * Owns the socket and both streams, and touches them only on its looper thread, so no locking
	 * is needed for them.
	 */
	private final class SocketHandler extends Handler {
		private final int MSG_CONNECT = 1;
		private final int MSG_SEND = 2;
		private final int MSG_RECEIVE = 3;
		private final int MSG_CLOSE = 4;

		private InputStream inputStream;
		private OutputStream outputStream;
		private Socket socket;
		
		public SocketHandler(Looper loop) {
			super(loop);
		}
		
		public final void requestConnect() {
			Message msg = Message.obtain();
			msg.what = MSG_CONNECT;
			sendMessage(msg);
		}
		
		public final void requestSend(byte[] obj) {
			Message msg = Message.obtain();
			msg.what = MSG_SEND;
			msg.obj = obj;
			sendMessage(msg);
		}
		
		public final void requestReceive() {
			Message msg = Message.obtain();
			msg.what = MSG_RECEIVE;
			sendMessage(msg);
		}
		
		public final void requestClose() {
			Message msg = Message.obtain();
			msg.what = SocketHandler.this.MSG_CLOSE;
			sendMessage(msg);
		}
		
		@Override
		public final void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_CONNECT:
					try {
						// Blocking connects and handshakes in subclasses happen here, off the
						// caller's thread.
						socket = createSocket2();
						inputStream = socket.getInputStream();
						outputStream = socket.getOutputStream();
						// Set only after both streams are obtained, so a half-open socket never
						// counts as connected.
						connected = true;
						mainHandler.post(new Runnable() {
							public final void run() {
								// The listener is only read here; none of its callbacks is invoked.
								if (listener != null) {
									ConnectionListener current = listener;
								}
							}
						});
					} catch (IOException e) {
						connected = false;
						mainHandler.post(new Runnable() {
							public final void run() {
								if (listener != null) {
									ConnectionListener current = listener;
									ConnectionListener.ErrorType type = ConnectionListener.ErrorType.CONNECTED_FIAILED;
								}
							}
						});
					} catch (Exception e) {
						// Non-IO failures, such as key store or TLS setup errors, get the same
						// treatment as IOException.
						connected = false;
						mainHandler.post(new Runnable() {
							public final void run() {
								if (listener != null) {
									ConnectionListener current = listener;
									ConnectionListener.ErrorType type = ConnectionListener.ErrorType.CONNECTED_FIAILED;
								}
							}
						});
					}
					break;
				case MSG_SEND:
					try {
						final byte[] data = (byte[]) msg.obj;
						// If connect failed or never ran, outputStream is null and the resulting
						// exception takes the SEND_FAILED branch.
						outputStream.write(data);
						outputStream.flush();
						mainHandler.post(new Runnable() {
							@Override
							public final void run() {
								if (listener != null) {
									ConnectionListener current = listener;
									byte[] sent = data;
								}
							}
						});
					} catch (Exception e) {
						mainHandler.post(new Runnable() {
							public final void run() {
								if (listener != null) {
									ConnectionListener current = listener;
									ConnectionListener.ErrorType type = ConnectionListener.ErrorType.SEND_FAILED;
								}
							}
						});
					}
					break;
				case MSG_RECEIVE:
					try {
						byte[] header = new byte[2];
						int got = 0;
						// read may return fewer bytes than asked, so this loops until both header
						// bytes are in.
						while (got < 2) {
							int n = inputStream.read(header, got, 2 - got);
							if (n == -1)
								throw new IOException("stream ended");
							got += n;
						}
						// Big-endian length in the range 0 to 65535. For example, header 0x01 0x02
						// gives 1*256 + 2 = 258 body bytes.
						int length = (header[0]&0xff)*256 + (header[1]&0xff);
						// A zero length skips the loop below and leaves a packet holding only the
						// header.
						byte[] body = new byte[length];
						// The body may arrive in several chunks
						int offset = 0;
						while (offset < length) {
							// If the stream ends early the receive is reported as failed.
							int count = inputStream.read(body, offset, length - offset);
							if (count == -1)
								throw new IOException("stream ended");
							offset += count;
						}
						// The header is kept in the result: a 258-byte body yields a 260-byte
						// packet.
						final byte[] packet = new byte[2+length];
						System.arraycopy(header, 0, packet, 0, header.length);
						System.arraycopy(body, 0, packet, 2, body.length);
						mainHandler.post(new Runnable() {
							public final void run() {
								if (listener != null) {
									ConnectionListener current = listener;
									byte[] received = packet;
								}
							}
						});
					} catch (Exception e) {
						mainHandler.post(new Runnable() {
							public final void run() {
								if (listener != null) {
									ConnectionListener current = listener;
									ConnectionListener.ErrorType type = ConnectionListener.ErrorType.RECEIIVE_FAILED;
								}
							}
						});
					}
					break;
				case MSG_CLOSE:
					try {
						inputStream.close();
						outputStream.close();
						socket.close();
						
						// quit discards any messages still queued behind the close, then ends the
						// thread.
						getLooper().quit();
						synchronized (AbstractSocket.this) {
							// A newer connect may already have installed a different handler. In
							// that case its state is left untouched.
							if (operator == SocketHandler.this) {
								connected = false;
								operator = null;
								listener = null;
								thread = null;
							}
						}
						
						mainHandler.post(new Runnable() {
							public final void run() {
								if (listener != null) {
									ConnectionListener current = listener;
								}
							}
						});
					} catch (IOException e) {
						// If any close throws, the looper keeps running and the fields are not
						// cleared; only the flag is reset.
						connected = false;
					}
					break;
			}
		}
	}
}
