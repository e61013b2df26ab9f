/*
 * Adds a fixed 13200-sample preamble ahead of the square-wave frame whenever the second data byte
 * is 'P'. encode and estimateLength test the same condition, so the estimate stays in step with
 * what is written.
 */
package com.landicorp.robert.comm.encoder;

import com.landicorp.robert.comm.setting.CommSetting;

public class PreambleEncoder extends SquareEncoder {
	protected short[] preamble = null;
	protected final int preambleLength = 13200;

	public PreambleEncoder(CommSetting s) {
		super(s);
		preamble = new short[preambleLength];

		// quarter-sample-rate tone: 0, +30000, 0, -30000, ...
		for (int i = 0; i < preambleLength; i++) {
			if (i % 4 == 0) {
				preamble[i] = 0;
			} else if (i % 4 == 1) {
				preamble[i] = 30000;
			} else if (i % 4 == 2) {
				preamble[i] = 0;
			} else {
				preamble[i] = -30000;
			}
		}
	}

	private int writeOne(short[] buf, int position) {
		System.arraycopy(preamble, 0, buf, position, preamble.length);
		return position + preamble.length;
	}

	@Override
	public final int encode(short[] buffer, int position, byte[] data,
			int lengthBytes) {
		// Data shorter than two bytes never gets a preamble. The buffer needs room for 13200 extra
		// samples, or arraycopy throws.
		if (data.length >= 2 && data[1] == 'P') {
			position = writeOne(buffer, position);
		}
		return super.encode(buffer, position, data, lengthBytes);
	}

	@Override
	public final int estimateLength(byte[] data) {
		int length = 0;

		if (data.length >= 2 && data[1] == 'P') {
			length += preamble.length;
		}
		return length + super.estimateLength(data);
	}
}
