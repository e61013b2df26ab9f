package com.a3650.fsk.conversion;

/**
 * Stand-in for the FSK audio modem SDK's code parameters (com.a3650.fsk): the two tone frequencies, the sample
 * rate, the bytes per sample and the baud rate of one direction of the audio link.
 */
public class FskCodeParams {

    private int f0;
    private int f1;
    private int sampleF;
    private int bytesPerSample;
    private int boundRate;

    public FskCodeParams(int f0, int f1, int sampleF, int bytesPerSample, int boundRate) {
        this.f0 = f0;
        this.f1 = f1;
        this.sampleF = sampleF;
        this.bytesPerSample = bytesPerSample;
        this.boundRate = boundRate;
    }

    public int getF0() {
        return f0;
    }

    public void setF0(int f0) {
        this.f0 = f0;
    }

    public void setF1(int f1) {
        this.f1 = f1;
    }

    public int getSampleF() {
        return sampleF;
    }

    public void setSampleF(int sampleF) {
        this.sampleF = sampleF;
    }

    public int getBoundRate() {
        return boundRate;
    }

    public void setBoundRate(int boundRate) {
        this.boundRate = boundRate;
    }

    /** Size of a recording buffer holding a tenth of a second of samples. */
    public int getBufferSizeInBytes() {
        return sampleF / 10 * bytesPerSample;
    }
}
