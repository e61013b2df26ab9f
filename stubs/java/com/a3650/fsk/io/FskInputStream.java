package com.a3650.fsk.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the FSK modem SDK's receiving stream: the bytes that the reader at the other end of the audio link
 * sends (see {@link FskSocket}) are queued here and read with a timeout.
 */
public class FskInputStream extends InputStream {

    /** Thrown into a read that {@link #stopRead()} ended. */
    public static class FskInputStreamUserStop extends IOException {
        public FskInputStreamUserStop(String msg) {
            super(msg);
        }
    }

    /** Thrown when a read gets no data in time. */
    public static class FskReadTimeOutException extends IOException {
        public FskReadTimeOutException(String msg) {
            super(msg);
        }
    }

    /** How the last frame came through: 0 nothing yet, 1 decoded, 2 data error. */
    public static class FskDecodeResult {
        private int decodeFlag;

        public int getdecodeFlag() {
            return decodeFlag;
        }
    }

    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private byte[] pending = new byte[0];
    private final FskDecodeResult decodeResult = new FskDecodeResult();
    private volatile boolean stopReceive;
    private volatile boolean userStop;
    private volatile boolean closed;
    private int timeOutMs = 5000;

    /** Called by the audio link with the bytes the reader sent. */
    synchronized void deliver(byte[] data) {
        received.write(data, 0, data.length);
        decodeResult.decodeFlag = 1;
        notifyAll();
    }

    @Override
    public synchronized void close() {
        closed = true;
        notifyAll();
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        read(one, 0, 1);
        return one[0] & 0xFF;
    }

    /** Waits until len bytes have come, the read is stopped, or the timeout runs out. */
    @Override
    public synchronized int read(byte[] b, int off, int len) throws IOException {
        long end = System.currentTimeMillis() + timeOutMs;
        while (available() < len) {
            if (userStop || closed) {
                userStop = false;
                throw new FskInputStreamUserStop("read stopped");
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                throw new FskReadTimeOutException("no data in " + timeOutMs + " ms");
            }
            try {
                wait(Math.min(left, 50));
            } catch (InterruptedException e) {
                throw new FskInputStreamUserStop("interrupted");
            }
        }
        if (pending.length == 0 || received.size() > 0) {
            byte[] now = received.toByteArray();
            received.reset();
            byte[] all = new byte[pending.length + now.length];
            System.arraycopy(pending, 0, all, 0, pending.length);
            System.arraycopy(now, 0, all, pending.length, now.length);
            pending = all;
        }
        System.arraycopy(pending, 0, b, off, len);
        byte[] rest = new byte[pending.length - len];
        System.arraycopy(pending, len, rest, 0, rest.length);
        pending = rest;
        return len;
    }

    @Override
    public synchronized int available() {
        return pending.length + received.size();
    }

    /** Drops what has come and not been read. */
    public synchronized void clear() {
        received.reset();
        pending = new byte[0];
        userStop = false;
        decodeResult.decodeFlag = 0;
    }

    public void setStopReceveData(boolean stop) {
        stopReceive = stop;
    }

    public void setTimeOutTime(int ms) {
        timeOutMs = ms;
    }

    /** Ends a read that is waiting. */
    public synchronized void stopRead() {
        userStop = true;
        notifyAll();
    }

    public FskDecodeResult getFskDecodeResult() {
        return decodeResult;
    }
}
