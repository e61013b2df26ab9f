package com.a3650.fsk.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Stand-in for the FSK modem SDK's sending stream: written bytes form one frame that {@link #flush()} plays to
 * the reader at the other end of the audio link.
 */
public class FskOutputStream extends OutputStream {

    private final FskSocket socket;
    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();

    FskOutputStream(FskSocket socket) {
        this.socket = socket;
    }

    @Override
    public void write(int b) {
        frame.write(b);
    }

    @Override
    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    @Override
    public void write(byte[] b, int off, int len) {
        frame.write(b, off, len);
    }

    @Override
    public void flush() throws IOException {
        byte[] data = frame.toByteArray();
        frame.reset();
        if (data.length > 0) {
            socket.play(data);
        }
    }
}
