package com.landicorp.robert.comm.packet;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Process;

import com.landicorp.robert.comm.control.DebugLog;
import com.landicorp.robert.comm.setting.CommSetting;

import java.util.Date;

/**
 * This is a thread that keeps recording until you tell it to stop. It's like
 * leaving a microphone on as long as you want. We start in a "paused" state
 * and must explicitly call startRecording() to begin. Audio buffers are
 * dropped into a queue for consumers to take when they're ready.
 */
public final class RecordThread extends Thread {

	/**
	 * Sample rate in Hz passed to both getMinBufferSize and the AudioRecord constructor.
	 */
	protected int audioSampleRate = 44100; // Default audio sample rate
	protected int bufferMultiplier = 4; // Default buffer multiplier
	protected int minBufferSize = 0; // Minimum buffer size needed by the Android device for buffering audio mic input
	protected AudioRecord audioRecord = null; // Handles recording for us
	protected int readSize = 0; // How many samples are read per buffer
	protected WaitQueue<short[]> pcmQueue = new WaitQueue<short[]>(); // Holds recorded audio for later processing
	protected boolean stopRequested = false; // Flag for when we want to stop this thread
	/**
	 * While true, the run loop stops the recorder, clears the queue and parks in wait(). Only
	 * startRecording sets it back to false.
	 */
	protected volatile boolean paused = true; // This thread starts out in a paused state
	/**
	 * Retries in startRecording stop after this many milliseconds, counted from the first failed
	 * start.
	 */
	protected long startTimeoutMillis = 3000; // How long to wait for startRecording to wake up before giving up
	protected Handler handler = null; // Reports errors to an activity/component/view

	protected Object audioRecordLock = new Object();

	protected int audioSource = MediaRecorder.AudioSource.MIC;

	public static final String logFileName = "I-RecordThread.txt";

	public RecordThread(CommSetting setting) {
		audioSampleRate = setting.getRecordSampleRate();
		bufferMultiplier = setting.getBufferMultiplier();
		handler = setting.getHandler();
		// Unlisted sources become MediaRecorder.AudioSource.MIC, so only the values in this switch
		// reach the AudioRecord constructor.
		audioSource = clampAudioSource(setting.getAudioSource());
	}

	// Falls back to the microphone for unsupported audio sources
	private static int clampAudioSource(int src) {
		switch (src) {
		case MediaRecorder.AudioSource.DEFAULT:
		case MediaRecorder.AudioSource.MIC:
		case MediaRecorder.AudioSource.VOICE_UPLINK:
		case MediaRecorder.AudioSource.VOICE_DOWNLINK:
		case MediaRecorder.AudioSource.VOICE_CALL:
		case MediaRecorder.AudioSource.CAMCORDER:
		case MediaRecorder.AudioSource.VOICE_RECOGNITION:
			return src;
		default:
			return MediaRecorder.AudioSource.MIC;
		}
	}

	// Pauses recording; the run loop stops the recorder and waits.
	public final boolean pauseRecording() {
		synchronized (stateLock) {
			if (paused != true) {
				paused = true;
			}

			// The run loop holds this monitor except while parked in wait(). This empty block
			// therefore returns only once the loop has stopped the recorder and cleared the queue,
			// or when the loop is not running.
			synchronized (this) {

			}
		}

		return true; /* Register a successful pause */
	}

	// Tells this RecordThread to begin recording.
	// Do NOT call this method from your user interface thread.
	// It will probably block.
	protected Object stateLock = new Object();

	/**
	 * stateLock keeps start and pause calls from interleaving. The inner lock on this is only free
	 * while the run loop is parked, so the recorder is never rebuilt during a read.
	 */
	public final boolean startRecording() {
		boolean success = false;

		synchronized (stateLock) {
			if (paused == false) {
				// If recording isn't paused, we can happily report back
				// that it has successfully been started.
				success = true;
			} else {
				// Recording is paused, so let's try to get it started.
				synchronized (this) {
					long timeoutMillis = startTimeoutMillis;

					success = this.startAudioRecord();

					if (!success) {
						this.releaseAudioRecord();

						// The timeout clock starts after the first failure. Each retry releases,
						// recreates and starts a recorder until one starts, the timeout passes or
						// a stop is requested.
						Date start = new Date();

						// Keep trying to start audio recorder.
						// This gives the OS/driver time to release and nab microphone.
						while (success == false) {
							// Free up access to microphone
							this.releaseAudioRecord();

							// Reinitialize audio recorder
							this.initAudioRecord();

							// Try to start audio recorder
							success = this.startAudioRecord();

							if (success) {
								break;
							}

							// If we've tried too long, give up
							if (new Date().getTime() - start.getTime() >= timeoutMillis) {
								success = false;

								DebugLog.getInstance().log(logFileName,
										"blockForStartAudioRecord Timeout :" + timeoutMillis);
								break;
							}

							// Give up once a stop has been requested
							if (stopRequested) {
								break;
							}
						}
					}

					if (success == true) {
						// Cleared before notify so the woken loop reads instead of parking again.
						this.paused = false;

						// Wake up the run loop so it starts reading.
						this.notify();

						// The woken loop cannot resume until this block exits, so its first read
						// comes at least 100 ms after notify.
						try {
							// Give recorder app a nice running start
							Thread.sleep(100);
						} catch (InterruptedException e) {
						}

					} else {
						if (handler != null) {
							// Posted as the message's what value when the recorder could not be
							// started.
							final int errno = -2;
							// Send msg to user interface, just in case an
							// activity wants to do something about it
							handler.obtainMessage(errno, 0, 0, null).sendToTarget();
						}
					}
				}
			}
		}

		return success; /* Register success */
	}

	// Tells this RecordThread to stop recording.
	// Do NOT call this method from your user interface thread.
	// It will probably block.
	public final void stopRecording() {
		// Pausing first parks the loop. The interrupt then pulls it out of wait() so it sees
		// stopRequested and leaves.
		this.pauseRecording();

		this.stopRequested = true;

		// Interrupt this thread so it falls out of anything
		// it might be blocking on.
		this.interrupt();

		synchronized (this) {

		}
	}

	// Returns a buffer of audio that has been captured from the mic.
	// This call will block until such a buffer is available.
	public final short[] takeBuffer() {
		// Long.MAX_VALUE makes the wait effectively unbounded. Null comes back only if the caller
		// is interrupted while the queue is empty.
		return pcmQueue.takeWithTimeout(Long.MAX_VALUE);
	}

	// Get rid of ALL the audio that is in the buffer, be it recorded or still
	// be being recorded.
	public final void clearBuffers() {
		if (pcmQueue != null) {
			pcmQueue.clear();
		}
	}

	@Override
	public final synchronized void start() {
		// Every run begins paused, so the loop stops the recorder and waits for startRecording
		// before reading anything.
		stopRequested = false;
		paused = true;

		super.start();
	}

	// The record loop: waits while paused, otherwise reads audio into the queue.
	@Override
	public final void run() {
		// Held for the whole loop and given up only inside wait(). This is what lets the start,
		// pause and stop calls synchronize with the loop.
		synchronized (this) {
			super.run();

			try {
				// Raise priority and create the audio recorder
				this.initThread();

				// We loop here until the stop flag is set.
				while (true) {

					// Check to see if we've been toggled into a pause state
					if (paused == true) {

						// Stop the recorder while paused
						this.stopAudioRecord();

						// Clear audio buffer queue
						if (pcmQueue != null) {
							pcmQueue.clear();
						}

						try {
							// Sleep until startRecording or stopRecording wakes us
							this.wait();
						} catch (InterruptedException ie) {
							// Handled by the stop check below
						}
					}

					// stopRequested may have been set while waiting.
					if (stopRequested) {
						break;
					}

					// Allocates a buffer of readSize 16-bit audio samples,
					// hence the 'short' data type in the arrays.
					int buffSize = readSize;
					// A fresh array per buffer, so an array already handed to a consumer is never
					// overwritten.
					short[] buff = new short[buffSize];
					int remainingSize = buffSize;
					int count = 0;
					int bs;
					// read() may return fewer samples than asked for, so reading continues at the
					// next offset. With readSize 2048, reads of 1500 and 548 fill one buffer.
					do {
						bs =
							audioRecord == null ? 0 : audioRecord.read(buff, count, remainingSize);
						if (bs == AudioRecord.ERROR_INVALID_OPERATION ||
							bs == AudioRecord.ERROR_BAD_VALUE ||
							bs == 0) {
							break;
						}
						remainingSize = remainingSize - bs;
						count = count + bs;
					} while (remainingSize > 0);
					// A buffer whose last read ended in one of the errors or 0 is dropped rather
					// than queued.
					if (bs > 0) {
						pcmQueue.put(buff);
					} else if (!paused && !stopRequested) {// No audio recorded
						if (handler != null) {
							// Report error to handler, if it has been specified
							int errno = -3;
							handler.obtainMessage(errno, 0, 0, null).sendToTarget();
						}

						// Rebuilds the recorder. If it still cannot read, the next pass reports
						// again. If no recorder could be created, the next pass reads nothing and
						// reports again.
						this.releaseAudioRecord();
						if (!startAudioRecord()) {
							this.releaseAudioRecord();
							this.initAudioRecord();
							this.startAudioRecord();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Runs after both a requested stop and an exception, so the recorder is released
				// whenever run() ends.
				this.cleanupThread();
			}
		}
	}

	@Override
	protected final void finalize() throws Throwable {
		super.finalize();
	}

	// Initializes the AudioRecord object and makes it ready to use
	private void initAudioRecord() {
		try {
			// The recorder's own buffer is bufferMultiplier times the device minimum for 16-bit
			// mono at this rate, four times by default.
			this.minBufferSize = AudioRecord.getMinBufferSize(this.audioSampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			this.readSize = minBufferSize;
			this.audioRecord = new AudioRecord(
					this.audioSource,
					this.audioSampleRate,
					AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT,
					this.bufferMultiplier * this.minBufferSize);
		} catch (Exception e) {
			// When construction throws, audioRecord keeps its previous value, which is null after
			// releaseAudioRecord.
			DebugLog.getInstance().log(logFileName,
					"RecordThread : initForAudioRecord exception :" + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * start audio recording
	 * 
	 * @return true success
	 */
	private boolean startAudioRecord() {
		// Returns true only when the recorder is confirmed to be recording. A null or
		// uninitialized recorder gives false.
		try {
			if (this.audioRecord != null) {
				int state = this.audioRecord.getRecordingState();
				if (state == AudioRecord.RECORDSTATE_RECORDING) { // already started
					return true;
				}

				try {
					// Make sure that we don't start recording on a
					// recorder that isn't initialized
					if (this.audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
						this.audioRecord.startRecording();

						// startRecording() can return without throwing while the device stays
						// stopped, so the state is read again.
						return this.audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
					}
				} catch (IllegalStateException ise) {
					DebugLog.getInstance().log(logFileName,
							"startForAudioRecord start Exception:" + ise.toString());
					ise.printStackTrace();

				}
			}
		} catch (Exception e) {
			DebugLog.getInstance().log(logFileName,
					"RecordThread : startForAudioRecord exception :" + e.toString());
			e.printStackTrace();
		}

		return false;
	}

	// Starts the recorder, recreating it once if the first start fails
	private boolean ensureAudioStarted() {
		boolean success = false;

		if (this.startAudioRecord() == false) {
			this.releaseAudioRecord();

			this.initAudioRecord();

			success = this.startAudioRecord();
		} else {
			success = true;
		}

		return success;
	}

	private boolean waitForStart(long timeoutMillis) {
		boolean success = this.startAudioRecord();

		if (success == false) {
			this.releaseAudioRecord();

			Date start = new Date();

			// Keep trying to start audio recorder.
			// This gives the OS/driver time to release and nab microphone.
			while (success == false) {
				// Free up access to microphone
				this.releaseAudioRecord();

				// Reinitialize audio recorder
				this.initAudioRecord();

				// Try to start audio recorder
				success = this.startAudioRecord();

				if (success) {
					break;
				}

				// If we've tried too long, give up
				if (new Date().getTime() - start.getTime() >= timeoutMillis) {
					success = false;

					DebugLog.getInstance().log(logFileName,
							"blockForStartAudioRecord Timeout :" + timeoutMillis);
					break;
				}

				// Give up once a stop has been requested
				if (stopRequested) {
					break;
				}
			}
		}

		return success;
	}

	private void stopAudioRecord() {
		try {
			if (audioRecord != null) {
				// stop() throws IllegalStateException on an uninitialized recorder, so that case
				// is skipped.
				if (audioRecord.getState() != AudioRecord.STATE_UNINITIALIZED) {
					try {
						audioRecord.stop();
					} catch (IllegalStateException ise) {
						DebugLog.getInstance().log(logFileName,
								"audioRecord stop fail,state is wrong :" + ise.toString());
						ise.printStackTrace();

					}
				}
			}
		} catch (Exception e) {
			DebugLog.getInstance().log(logFileName,
					"RecordThread : stopAudioRecord exception :" + e.toString());
			e.printStackTrace();
		}
	}

	private void releaseAudioRecord() {
		synchronized (audioRecordLock) {
			try {
				if (audioRecord != null) {
					this.stopAudioRecord();

					// The field is nulled so later start calls return false until initAudioRecord
					// creates a new recorder.
					audioRecord.release();
					audioRecord = null;
				}
			} catch (Exception e) {

				DebugLog.getInstance().log(logFileName,
						"RecordThread : releaseAudioRecord exception:" + e.toString());
				e.printStackTrace();
			}
		}
	}

	private void initThread() {
		// Applies to the calling thread, which is this one because initThread runs from run().
		Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
		this.initAudioRecord();
	}

	private void cleanupThread() {
		this.releaseAudioRecord();

		// Clear audio buffer queue
		if (pcmQueue != null) {
			pcmQueue.clear();
		}
	}
}
