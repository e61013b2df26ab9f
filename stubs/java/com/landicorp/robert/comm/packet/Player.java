package com.landicorp.robert.comm.packet;

import com.landicorp.robert.comm.setting.CommSetting;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for the audio-jack reader's playback thread (AudioTrack output in the vendor SDK). There is
 * no speaker line here: frames are turned into one full-scale square sample per bit (MSB first) and
 * "played" by taking them off the queue at the sample rate's pace, reaching no device.
 */
public class Player extends Thread {
	private final int sampleRate;
	private final LinkedBlockingQueue<short[]> queue = new LinkedBlockingQueue<short[]>();
	private volatile boolean started;
	private volatile boolean stopped;

	public Player(CommSetting setting) {
		super("Robert.Player");
		sampleRate = setting.getPlaySampleRate() > 0 ? setting.getPlaySampleRate() : 44100;
	}

	public short[] modulate(byte[] frame) {
		short[] pcm = new short[frame.length * 8];
		for (int i = 0; i < pcm.length; i++) {
			pcm[i] = ((frame[i / 8] >> (7 - i % 8)) & 1) != 0 ? Short.MAX_VALUE : Short.MIN_VALUE;
		}
		return pcm;
	}

	public void enqueue(short[] pcm, byte type, short seq) {
		queue.offer(pcm);
	}

	public void playFrame(byte[] frame) {
		queue.offer(modulate(frame));
	}

	/** @return milliseconds that pcm takes to play */
	public int getPlayDuration(short[] pcm) {
		return (int) ((long) pcm.length * 1000 / sampleRate);
	}

	public boolean isStarted() {
		return started;
	}

	public void stopPlay() {
		stopped = true;
		interrupt();
	}

	@Override
	public void run() {
		started = true;
		try {
			while (!stopped) {
				Thread.sleep(getPlayDuration(queue.take()));
			}
		} catch (InterruptedException e) {
			// stopped
		}
		started = false;
	}
}
