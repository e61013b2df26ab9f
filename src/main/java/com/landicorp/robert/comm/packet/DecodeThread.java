/*
 * Turns recorded audio into decoded byte messages on a background thread. start() creates a daemon
 * RecordThread if needed and starts it before this thread. run() then takes PCM buffers from it,
 * feeds them to a SquareDecode decoder and puts every finished result into a WaitQueue that
 * callers drain with getResult. The decoder object doubles as the lock, so reset() cannot clear
 * buffers or reinitialize the decoder in the middle of a decode step. stopDecoding stops the
 * recorder, sets the flag the loop checks and interrupts the thread.
 */
package com.landicorp.robert.comm.packet;

import com.landicorp.robert.comm.control.DebugLog;
import com.landicorp.robert.comm.decode.Decoder;
import com.landicorp.robert.comm.decode.SquareDecode;
import com.landicorp.robert.comm.setting.CommSetting;
import com.landicorp.robert.comm.util.FileUtil;
import com.landicorp.robert.comm.util.StringUtil;

import java.util.LinkedList;
import java.util.Queue;

public final class DecodeThread extends Thread {
    private static final String LOG_FILE = "I-DecodeThread.txt";

    private CommSetting config;
    private RecordThread sampleReader = null;
    private boolean stopped = false;
    private WaitQueue<byte[]> resultQueue = new WaitQueue<byte[]>();
    private Decoder decoder = null;

    /**
     * Sample buffers held for a debug dump; dumpSamples writes them out and empties the queue.
     */
    private Queue<short[]> pendingSamples = new LinkedList<short[]>();


    public DecodeThread(CommSetting config) {
        super();
        this.config = config;

        decoder = new SquareDecode();
    }

    private byte[] waitForResult() {
        return resultQueue.takeWithTimeout(Long.MAX_VALUE);
    }

    public final byte[] getResult(Long millisecond) {
        return resultQueue.takeWithTimeout(millisecond);
    }

    /**
     * Called at the top of run() and from restart(); holding the decoder lock stops it from
     * interleaving with DecodeDataStream in run().
     */
    public final void reset() {
        synchronized (decoder) {
            if (sampleReader != null) {
                sampleReader.clearBuffers();
            }
            if (resultQueue != null) {
                resultQueue.clear();
            }
            if (decoder != null) {
                decoder.InitDecoder(config);
            }
        }
    }

    /**
     * Does nothing and returns false until start() has created the recorder.
     */
    public final boolean restart() {
        boolean ret = false;
        if (sampleReader != null) {
            sampleReader.pauseRecording();
            this.reset();
            ret = true;
        }
        return ret;
    }

    /**
     * Calls startRecording on the recorder and returns that call's result; returns false before
     * start() has created the recorder.
     */
    public final boolean isRecording() {
        boolean result = false;
        if (sampleReader != null) {
            result = sampleReader.startRecording();
        }

        return result;
    }

    public final void stopDecoding() {
        if (sampleReader != null) {
            sampleReader.stopRecording();
        }
        stopped = true;
        interrupt();
    }

    private void resetDecoder() {
        reset();
    }

    private void releaseResources() {
        if (sampleReader != null) {
            sampleReader.stopRecording();
        }
        if (resultQueue != null) {
            resultQueue.clear();
        }
    }

    @Override
    public final synchronized void start() {
        stopped = false;
        // sampleReader is created here before super.start(), so run() can use it without a null
        // check.
        if (sampleReader == null) {
            sampleReader = new RecordThread(config);
            sampleReader.setDaemon(true);
        }

        sampleReader.start();
        super.start();
    }

    @Override
    public final void run() {
        synchronized (this) {
            // With no Runnable target, this Thread.run call does nothing.
            super.run();
            try {
                reset();
                while (!stopped) {
                    short[] pcm = sampleReader.takeBuffer();
                    // A null buffer is skipped and the loop takes again.
                    if (pcm != null) {
                        DebugLog.getInstance().logBytes("DecodeThread_RecordFile.pcm", StringUtil.shortArrayToByteArray(pcm));
                        synchronized (decoder) {
                            int status = decoder.DecodeDataStream(pcm);
                            // Only a positive status means results are ready; all of them are
                            // drained in one go.
                            if (status > 0) {
                                byte[] buffer;
                                while ((buffer = decoder.GetDecodeResult()) != null) {
                                    resultQueue.put(buffer);
                                    DebugLog.getInstance().log(LOG_FILE, "Decode complete,length:" + buffer.length);
                                    DebugLog.getInstance().log(LOG_FILE, "Decode Stream:" + StringUtil.byte2HexStr(buffer, true));
                                    // Dumps any held samples, tagged SUCCESS, once for each
                                    // decoded result.
                                    dumpSamples(pendingSamples, "SUCCESS");
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception ends the loop; the finally block then stops recording and discards
                // undelivered results.
                e.printStackTrace();
            } finally {
                releaseResources();
            }
        }
    }

    @Override
    protected final void finalize() throws Throwable {
        super.finalize();
    }


    private void saveSamples(short[] samples) {
        int logLevel = DebugLog.getInstance().getLevel();
        // Samples are only kept while log level bits 1 or 2 are set
        if ((logLevel &= 6) != 0) {
            pendingSamples.offer(samples);
        } else {
            pendingSamples.clear();
        }
    }

    private void dumpSamples(Queue<short[]> dumpSamples, String code) {
        int logLevel = DebugLog.getInstance().getLevel();
        // Samples are written only while log level bits 1 or 2 are set; otherwise the held samples
        // are discarded.
        if ((logLevel &= 6) == 0) {
            pendingSamples.clear();
        } else {
            // Every held buffer is written to one file whose name carries the code and the current
            // time, and the queue is drained as it goes.
            String fileName = "DecodeThread_RecordFile_" + code + "_" + System.currentTimeMillis() + ".pcm";
            while (dumpSamples.size() > 0) {
                FileUtil.writeBytes(fileName, StringUtil.shortArrayToByteArray(dumpSamples.poll()));
            }
        }

    }
}
