/*
 * Mutable holder for the raw audio link settings that CommSetting copies field by field when it is
 * built: wave type, send and receive baud, send volume, audio source, voltage, frame length, and
 * play and record sample rates. The public constructor fills in defaults. copy and clone produce
 * field-for-field duplicates, and toString dumps every field for logging.
 */
package com.landicorp.robert.comm.setting;

import com.landicorp.robert.comm.control.DebugLog;

/**
 * 为CommSettingFactory类提供原始参数，包括：硬件环境参数和通讯协议参数
 * @see CommSettingFactory
 */
public final class AudioCommParam implements Cloneable {
	/**
	 * Passed as the file name to DebugLog.log, where the leading "I" selects info priority for
	 * Android Log output.
	 */
	private static final String logFileName = "I-AudioCommParam.txt";

	private int wave;          /* Sound wave type */
	private short sendBaud;        /* Send baud  */
	private int playSampleRate;   /* Play sample rate */
	private float sendVolume;      /* Volume multiplier */
	private short recvBaud;        /* Receive baud */
	private int audioSource;		/* audio source*/
	private int recordSampleRate;   /* Receive sample rate*/
	private short voltage;           /* Voltage */
	private short frameLength;       /* Frame length */

	@Override
	public final Object clone() throws CloneNotSupportedException {
		return copy();
	}

	public final int getPlaySampleRate() {
		return playSampleRate;
	}

	public final int getRecordSampleRate() {
		return recordSampleRate;
	}

	public final void setPlaySampleRate(int sampleFrequency) {
		this.playSampleRate = sampleFrequency;
	}

	public final void setRecordSampleRate(int sampleFrequency) {
		this.recordSampleRate = sampleFrequency;
	}

	public final int getWave() {
		return wave;
	}

	/**
	 * Wave and send baud have only private setters, so code outside this class can fix them only
	 * through construction.
	 */
	private void setWave(int wave) {
		this.wave = wave;
	}

	public final short getSendBaud() {
		return sendBaud;
	}

	private void setSendBaud(short baudValue) {
		this.sendBaud = baudValue;
	}

	public final float getSendVolume() {
		return sendVolume;
	}

	public final void setSendVolume(float volume) {
		this.sendVolume = volume;
	}

	public final short getRecvBaud() {
		return recvBaud;
	}

	public final void setRecvBaud(short baudValue) {
		this.recvBaud = baudValue;
	}

	public final short getVoltage() {
		return voltage;
	}

	public final void setVoltage(short voltageValue) {
		this.voltage = voltageValue;
	}

	public final int getAudioSource() {
		return audioSource;
	}

	public final void setAudioSource(int as) {
		this.audioSource = as;
	}

	public final short getFrameLength() {
		return frameLength;
	}

	public final void setFrameLength(short length) {
		this.frameLength = length;
	}

	/**
	 * Sample rates are not parameters here; both start at 44100 and can be changed afterwards
	 * through their setters.
	 */
	private AudioCommParam(int wave, short sendBaud, float sendVolume, short receiveBaud, short voltage, int audioSource, short frameLength) {
		this.wave = wave;
		this.sendBaud = sendBaud;
		this.sendVolume = sendVolume;
		this.recvBaud = receiveBaud;
		this.audioSource = audioSource;
		this.voltage = voltage;
		this.frameLength = frameLength;
		this.playSampleRate = 44100;
		this.recordSampleRate = 44100;
	}

	@Override
	public final String toString() {
		// super.toString() contributes Object's class name and hash code as a prefix, followed by
		// the braced field list.
		StringBuilder sb = new StringBuilder(super.toString());

		sb.append(" { ").append("wave = ").append(this.wave)
		.append(" sendBaud = ").append(this.sendBaud)
		.append(" sendVolume = ").append(this.sendVolume)
		.append(" recvBaud = ").append(this.recvBaud)
		.append(" audioSource = ").append(this.audioSource)
		.append(" voltage = ").append(this.voltage)
		.append(" frameLength = ").append(this.frameLength)
		.append(" playSampleFrequency = ").append(this.playSampleRate)
		.append(" recordSampleFrequency = ").append(this.recordSampleRate)
		.append(" } ");

		return sb.toString();
	}

	public final AudioCommParam copy() {
		AudioCommParam result = null;

		try {
			// All fields are primitives, so the shallow Object.clone gives a fully independent
			// copy. Because the class implements Cloneable, Object.clone does not throw here, and
			// the logging branch that returns null is not reached through it.
			result = (AudioCommParam)super.clone();
		} catch (CloneNotSupportedException e) {
			DebugLog.getInstance().log(logFileName, "AudioCommParam : clone throw CloneNotSupportedException = "+e.getMessage());

			result = null;
		}

		return result;
	}

	public AudioCommParam() {
		// Defaults are wave MODE_SECOND, which CommSetting maps to PreambleEncoder, and 3675 baud
		// in both directions. Volume is 1.0, and source 1 is MediaRecorder.AudioSource.MIC.
		// Voltage is 1500, and frame length 256 sits above CommSetting's minimum of 64.
		wave = CommSetting.MODE_SECOND;
		sendBaud = 3675;
		sendVolume = 1.0F;
		recvBaud = 3675;
		audioSource = 1;
		voltage = 1500;
		frameLength = 256;
		this.playSampleRate = 44100;
		this.recordSampleRate = 44100;
	}
}
