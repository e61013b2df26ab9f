package com.example.bluedemo;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Stand-in for the Bluetooth receipt printer's service: there is no printer link, so everything sent is kept
 * ({@link #sent()}); text goes out GBK-encoded, as such printers take it.
 */
public class BlueToothService {

    private final ByteArrayOutputStream sent = new ByteArrayOutputStream();

    public synchronized void write(byte[] data) {
        sent.write(data, 0, data.length);
    }

    public void PrintCharacters(String text) {
        try {
            write(text.getBytes("GBK"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Every byte the printer was sent, in order. */
    public synchronized byte[] sent() {
        return sent.toByteArray();
    }
}
