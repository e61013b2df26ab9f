package com.a3650.fsk.io;

import com.a3650.fsk.conversion.FskCodeParams;

import java.io.IOException;

import standin.FskSwiper;

/**
 * Stand-in for the FSK modem SDK's audio socket. There is no audio here: the frames that the output stream plays
 * go to the card reader stand-in plugged into the jack ({@link standin.FskSwiper}), and what it answers comes back
 * through the input stream.
 */
public class FskSocket {

    private final FskInputStream in = new FskInputStream();
    private final FskOutputStream out = new FskOutputStream(this);
    private final FskSwiper reader = new FskSwiper();
    private boolean closed;

    public FskSocket(String audioOperator, boolean saveLog, FskCodeParams send, FskCodeParams recv) throws IOException {
    }

    public FskInputStream getFskInputStream() {
        return in;
    }

    public FskOutputStream getFskOutputStream() {
        return out;
    }

    void play(byte[] frame) throws IOException {
        if (closed) {
            throw new IOException("socket closed");
        }
        reader.receive(frame, new FskSwiper.Line() {
            @Override
            public void send(byte[] data) {
                in.deliver(data);
            }
        });
    }

    public void close() throws IOException {
        closed = true;
        reader.cancel();
        in.close();
    }
}
