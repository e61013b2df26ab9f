/*
 * Turns bytes into 16-bit audio samples, one symbol of moduleWidth samples per bit. encode writes
 * 40 one-symbols, then each data byte and ten 0x05 pad bytes at eleven symbols apiece, then six
 * alternating zero pulses. Each symbol's polarity is chosen from the sign of the sample just
 * written. initWaves, called from the constructor, fills the four symbol tables that subclasses
 * override to change the wave shape.
 */
package com.landicorp.robert.comm.encoder;

import com.landicorp.robert.comm.setting.CommSetting;

public class SquareEncoder extends Codec {
	public final static int BIT_ONE = 1;
	public final static int BIT_ZERO = 0;
	protected short[] sinePos = null;
	protected short[] sineNeg = null;
	protected short[] pulsePos = null;
	protected short[] pulseNeg = null;
	protected final int prefixLength = 40;
	protected final int suffixLength = 6;
	protected byte[] padBytes = new byte[10];
	protected int moduleCount = 0;
	protected int sampleCount = 0;
	protected int moduleWidth = 0;

	public SquareEncoder(CommSetting s) {
		moduleCount = s.getSendBaud();
		sampleCount = s.getPlaySampleRate();
		// Samples per symbol, rounded down; for example, a 44100 Hz play rate at 2000 baud gives
		// 22.
		moduleWidth = sampleCount / moduleCount;

		// Fewer than four samples would leave no room for the softened samples at 0, halfWidth -
		// 1, halfWidth and the last index.
		if (moduleWidth < 4) {
			throw new IllegalArgumentException(
					"SquareEncode Exception:NOT SUPPORT ARGUMENTS [moduleWidth = "
							+ moduleWidth + "]");
		}
		for (int i = 0; i < padBytes.length; i++) {
			padBytes[i] = (byte) 0x05;
		}
		// This overridable method runs from the constructor, before any subclass fields are
		// initialized, so overrides may use only fields declared here.
		initWaves(moduleWidth);
	}

	/**
	 * A one is a full square cycle, high then low (reversed in sineNeg). A zero is one level held
	 * for the whole symbol.
	 */
	protected void initWaves(int moduleWidth) {
		final int halfWidth = moduleWidth / 2;
		this.sinePos = new short[moduleWidth];
		this.sineNeg = new short[moduleWidth];
		this.pulsePos = new short[moduleWidth];
		this.pulseNeg = new short[moduleWidth];

		for (int n = 0; n < halfWidth; n++) {
			this.sinePos[n] = 32767;
			this.sineNeg[n] = -32768;
			this.pulsePos[n] = 32767;
			this.pulseNeg[n] = -32768;
		}

		for (int n = halfWidth; n < moduleWidth; n++) {
			this.sinePos[n] = -32768;
			this.sineNeg[n] = 32767;
			this.pulsePos[n] = 32767;
			this.pulseNeg[n] = -32768;
		}

		// soften the edges of each half-period to 60% amplitude
		this.sinePos[0] = ((short) (0.6D * 32767.0D));
		this.sinePos[halfWidth - 1] = ((short) (0.6D * 32767.0D));
		this.sinePos[halfWidth] = ((short) -(0.6D * 32767.0D));
		this.sinePos[moduleWidth - 1] = ((short) -(0.6D * 32767.0D));

		this.sineNeg[0] = ((short) -(0.6D * 32767.0D));
		this.sineNeg[halfWidth - 1] = ((short) -(0.6D * 32767.0D));
		this.sineNeg[halfWidth] = ((short) (0.6D * 32767.0D));
		this.sineNeg[moduleWidth - 1] = ((short) (0.6D * 32767.0D));

		this.pulsePos[0] = ((short) (0.6D * 32767.0D));
		this.pulsePos[moduleWidth - 1] = ((short) (0.6D * 32767.0D));

		this.pulseNeg[0] = ((short) -(0.6D * 32767.0D));
		this.pulseNeg[moduleWidth - 1] = ((short) -(0.6D * 32767.0D));
	}

	private int writeOne(short[] buf, int position) {
		return writeRun(buf, position, prefixLength, BIT_ONE);
	}

	private int writeZero(short[] buf, int position) {
		return writeRun(buf, position, suffixLength, BIT_ZERO);
	}

	// Writes lengthBits symbols of one kind, continuing from the sign of the previous sample.
	private int writeRun(short[] buf, int position, int lengthBits, int type) {
		boolean walk = false;
		if (position > 0) {
			walk = buf[(position - 1)] > 0 ? true : false;
		} else {
			walk = false;
		}
		// For ones, the same table repeats. This still flips polarity because each table ends with
		// the opposite sign to the one it starts with.
		if (type == BIT_ONE) {
			short[] tune = null;
			if (walk) {
				tune = sineNeg;
			} else {
				tune = sinePos;
			}

			for (int n = 0; n < lengthBits; n++) {
				System.arraycopy(tune, 0, buf, position, tune.length);
				position += tune.length;
			}
		} else if (type == BIT_ZERO) {
			// Zeros alternate between pulsePos and pulseNeg, starting opposite to the previous
			// sample. After a positive sample, n = 0 takes pulseNeg, n = 1 takes pulsePos, and so
			// on.
			for (int n = 0; n < lengthBits; n++) {
				short[] tune = null;
				if ((n & 0x1) == (walk ? 1 : 0)) {
					tune = pulsePos;
				} else {
					tune = pulseNeg;
				}
				System.arraycopy(tune, 0, buf, position, tune.length);
				position += tune.length;
			}
		}

		return position;
	}

	// Writes one bit, choosing the waveform polarity from the previous sample.
	private int writeSymbol(short[] buf, int position, int bit) {
		if (bit != 0) {
			short[] tune = this.sinePos;
			if (position > 0) {
				tune = buf[(position - 1)] <= 0 ? tune : this.sineNeg;
			}
			System.arraycopy(tune, 0, buf, position, tune.length);
			position += tune.length;
		} else {
			short[] tune = this.pulsePos;
			if (position > 0) {
				tune = buf[(position - 1)] <= 0 ? tune : this.pulseNeg;
			}
			System.arraycopy(tune, 0, buf, position, tune.length);
			position += tune.length;
		}
		return position;
	}

	// Start bit, eight data bits LSB first, even parity bit, stop bit.
	private int writeByte(short[] buf, int position, byte b) {
		if (buf == null) {
			return position;
		}

		int bitCount = 0;

		position = writeSymbol(buf, position, 0);
		for (int i = 0; i < 8; i++) {
			byte bt = (byte) (b >> i & 1);
			position = writeSymbol(buf, position, bt);

			bitCount += bt;
		}

		// An odd count of ones gives a parity bit of 1. The pad byte 0x05 has two ones, so its
		// parity bit is 0.
		if ((bitCount & 0x1) == 1)
			position = writeSymbol(buf, position, 1);
		else {
			position = writeSymbol(buf, position, 0);
		}
		position = writeSymbol(buf, position, 1);

		return position;
	}

	/**
	 * Emits the first lengthBytes of data in the same eleven-symbol layout as writeByte. A
	 * lengthBytes larger than data.length throws ArrayIndexOutOfBoundsException.
	 */
	private int writeBytes(short[] buf, int position, byte[] data, int lengthBytes) {
		if (buf == null) {
			return position;
		}
		for (int m = 0; m < lengthBytes; m++) {
			byte b = data[m];
			if (buf == null) {
				break;
			}

			int bitCount = 0;

			position = writeSymbol(buf, position, 0);
			for (int i = 0; i < 8; i++) {
				byte bt = (byte) (b >> i & 1);
				position = writeSymbol(buf, position, bt);

				bitCount += bt;
			}

			if ((bitCount & 0x1) == 1) {
				position = writeSymbol(buf, position, 1);
			} else {
				position = writeSymbol(buf, position, 0);
			}
			position = writeSymbol(buf, position, 1);
		}

		return position;
	}

	/**
	 * Produces the same sample sequence as encode for the same arguments.
	 */
	private int writeFrame(short[] buf, int position, byte[] data, int lengthBytes) {
		if (buf == null) {
			return position;
		}
		position = writeRun(buf, position, prefixLength, BIT_ONE);

		position = writeBytes(buf, position, data, lengthBytes);

		position = writeBytes(buf, position, padBytes, padBytes.length);

		position = writeRun(buf, position, suffixLength, BIT_ZERO);
		return position;
	}

	/**
	 * Zeroes lengthShorts samples starting at p and returns the index just past them.
	 */
	private static int fillZeros(short[] buffer, int p, int lengthShorts) {
		for (int i = 0; i < lengthShorts; i++, p++) {
			buffer[p] = 0;
		}
		return p;
	}

	@Override
	public int encode(short[] buffer, int position, byte[] data, int lengthBytes) {
		if (buffer == null) {
			return position;
		}

		position = writeRun(buffer, position, prefixLength, BIT_ONE);

		position = writeBytes(buffer, position, data, lengthBytes);

		position = writeBytes(buffer, position, padBytes, padBytes.length);

		position = writeRun(buffer, position, suffixLength, BIT_ZERO);

		return position;
	}

	@Override
	public final int clearSamples(short[] buffer, int lengthSamples) {
		int offset = 0;
		int n = lengthSamples;

		for (; n > 0; offset++) {
			buffer[offset] = 0;
			n--;
		}
		return offset;
	}

	@Override
	public int estimateLength(byte[] data) {
		int guess = 0;

		guess += pulsePos.length * prefixLength;

		guess += pulsePos.length * (8 + 3) * data.length;

		guess += pulsePos.length * (8 + 3) * padBytes.length;

		guess += pulsePos.length * suffixLength;

		return guess;
	}
}
