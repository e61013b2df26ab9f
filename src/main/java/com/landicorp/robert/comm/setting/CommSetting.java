/*
 * Settings object read by the audio send and receive side: sample rates, baud rates, volume, wave
 * type, voltage, frame length, audio source, buffer multiplier and an optional Handler. Both
 * public constructors go through applyParams, which validates the frame length and copies nine
 * values from an AudioCommParam or from its defaults. Channel count, buffer multiplier and handler
 * keep the initial values declared here. RecordThread, for example, reads the record sample rate,
 * buffer multiplier, handler and audio source from it. The private factory methods build the
 * encoder, decoder, player and decode thread, and only the encoder choice depends on a setting.
 */
package com.landicorp.robert.comm.setting;

import android.os.Handler;

import com.landicorp.robert.comm.decode.Decoder;
import com.landicorp.robert.comm.decode.SquareDecode;
import com.landicorp.robert.comm.encoder.Codec;
import com.landicorp.robert.comm.encoder.CosineEncoder;
import com.landicorp.robert.comm.encoder.PreambleEncoder;
import com.landicorp.robert.comm.packet.DecodeThread;
import com.landicorp.robert.comm.packet.Player;

/**
 * 通讯时的硬件环境参数和协议参数。
 * 通常用法：<br/>
 * CommSetting setting = CommSettingFactory.create(参数);
 *
 * @see AudioCommParam
 * @see CommSettingFactory
 */
public final class CommSetting {
    public static final int MODE_FIRST = 0;
    public static final int MODE_SECOND = 1;

    /**
     * Most of these initial values are overwritten by applyParams in both public constructors. For
     * example, voltage ends up as 1500 from AudioCommParam's defaults rather than 3300.
     */
    protected int wave = 1;
    protected int sendBaud = 3675;
    protected int playSampleRate = 44100;
    protected float sendVolume = 1.0F;
    protected int recvBaud = 3675;
    protected int recordSampleRate = 44100;
    protected int voltage = 3300;
    /**
     * channelCount and bufferMultiplier have no public setter and are not taken from
     * AudioCommParam, so they stay 2 and 4. RecordThread sizes its AudioRecord buffer as
     * bufferMultiplier times the minimum buffer size.
     */
    protected int channelCount = 2;
    protected int bufferMultiplier = 4;
    protected int frameLength = 256;
    protected int audioSource = 1;  // Audio source for recording

    /**
     * Frame lengths below this value are rejected by applyParams, while 64 itself is accepted.
     */
    public static final int MIN_FRAME_LENGTH = 64;
    // The handler that will report any problems the user should know about
    protected Handler handler = null;

    public CommSetting() {
        applyParams(null);
    }

    public CommSetting(AudioCommParam param) {
        applyParams(param);
    }

    /**
     * Copies every field, including the same Handler reference, so both settings report to the
     * same target.
     */
    private CommSetting(CommSetting setting) {
        this.voltage = setting.voltage;
        this.frameLength = setting.frameLength;
        this.handler = setting.handler;
        this.sendBaud = setting.sendBaud;
        this.channelCount = setting.channelCount;
        this.playSampleRate = setting.playSampleRate;
        this.sendVolume = setting.sendVolume;
        this.recvBaud = setting.recvBaud;
        this.recordSampleRate = setting.recordSampleRate;
        this.audioSource = setting.audioSource;
        this.bufferMultiplier = setting.bufferMultiplier;
        this.wave = setting.wave;
    }

    public final int getPlaySampleRate() {
        return this.playSampleRate;
    }

    public final int getRecordSampleRate() {
        return this.recordSampleRate;
    }

    public final int getBufferMultiplier() {
        return this.bufferMultiplier;
    }

    public final int getChannelCount() {
        return this.channelCount;
    }

    public final int getRecvBaud() {
        return this.recvBaud;
    }

    public final int getAudioSource() {
        return this.audioSource;
    }

    public final int getSendBaud() {
        return this.sendBaud;
    }

    public final int getWave() {
        return this.wave;
    }

    public final float getSendVolume() {
        return this.sendVolume;
    }

    public final int getVoltage() {
        return this.voltage;
    }

    public final int getFrameLength() {
        return this.frameLength;
    }

    public final Handler getHandler() {
        return this.handler;
    }

    private void setPlaySampleRate(int playSampleRate) {
        this.playSampleRate = playSampleRate;
    }

    private void setRecordSampleRate(int recordSampleRate) {
        this.recordSampleRate = recordSampleRate;
    }

    private void setBufferMultiplier(int bufferMultiplier) {
        this.bufferMultiplier = bufferMultiplier;
    }

    private void setChannelCount(int channelCount) {
        this.channelCount = channelCount;
    }

    private void setRecvBaud(int recvBaud) {
        this.recvBaud = recvBaud;
    }

    private void setAudioSource(int audioSource) {
        this.audioSource = audioSource;
    }

    private void setSendBaud(int sendBaud) {
        this.sendBaud = sendBaud;
    }

    private void setWave(int wave) {
        this.wave = wave;
    }

    private void setSendVolume(float sendVolume) {
        this.sendVolume = sendVolume;
    }

    private void setVoltage(int voltage) {
        this.voltage = voltage;
    }

    private void setFrameLength(int frameLength) {
        this.frameLength = frameLength;
    }

    /**
     * This is the only public mutator. RecordThread posts messages with what set to -2 when
     * recording cannot be started, and -3 when a read returns no audio while it is neither paused
     * nor stopping.
     */
    public final void setHandler(Handler handler) {
        this.handler = handler;
    }


    //工厂方法
    private static Decoder createDecoder() {
        return new SquareDecode();
    }

    private Codec createCodec() {
        Codec result = null;
        // Wave 0 (MODE_FIRST) selects CosineEncoder; any other value, including MODE_SECOND and
        // out-of-range numbers, falls through to PreambleEncoder.
        switch (this.wave) {
        default:
            result = new PreambleEncoder(this);
            break;
        case MODE_FIRST:
            result = new CosineEncoder(this);
            break;
        }

        return result;
    }

    private Player createPlayer() {
        return new Player(this);
    }

    private DecodeThread createRecorder() {
        return new DecodeThread(this);
    }

    // Copies the values of the given parameters, or of the defaults when null
    private void applyParams(AudioCommParam param) {
        // A null parameter is replaced by AudioCommParam's defaults, so new CommSetting() and new
        // CommSetting(null) end up with the same values.
        if (param == null) {
            param = new AudioCommParam();
        }

        // Checked before any field is copied; for example, a frame length of 32 throws
        // IllegalArgumentException and the constructor fails.
        if (param.getFrameLength() < CommSetting.MIN_FRAME_LENGTH) {
            throw new IllegalArgumentException("CSetting : initSetting argument param's framelength is too small,it should be larger than 64");
        }

        // Short values from the parameter widen to int here and keep the same numeric value.
        this.sendBaud = param.getSendBaud();
        this.recvBaud = param.getRecvBaud();
        this.sendVolume = param.getSendVolume();
        this.wave = param.getWave();
        this.voltage = param.getVoltage();
        this.frameLength = param.getFrameLength();
        this.audioSource = param.getAudioSource();
        this.playSampleRate = param.getPlaySampleRate();
        this.recordSampleRate = param.getRecordSampleRate();
    }

}
