/*
 * Builds the same smooth symbols as CosineEncoder (a full sine period for a one, a half-sine hump
 * for a zero) but with no preamble. Because the constructor is private, instances can be created
 * only by code inside this class.
 */
package com.landicorp.robert.comm.encoder;

import com.landicorp.robert.comm.setting.CommSetting;

public final class SineEncoder extends SquareEncoder {
	private SineEncoder(CommSetting s) {
		super(s);
	}

	@Override
	protected final void initWaves(int moduleWidth) {
		this.sinePos = new short[moduleWidth];
		this.sineNeg = new short[moduleWidth];
		this.pulsePos = new short[moduleWidth];
		this.pulseNeg = new short[moduleWidth];

		for (int n = 0; n < moduleWidth; n++) {
			this.sinePos[n] = ((short) (Math.sin(2.0D * Math.PI
					* ((double) n / moduleWidth)) * 32767.0D));
			this.sineNeg[n] = ((short) -this.sinePos[n]);
		}
		for (int n = 0; n < moduleWidth; n++) {
			this.pulsePos[n] = ((short) (Math.sin(1.0D * Math.PI
					* ((double) n / moduleWidth)) * 32767.0D));
			this.pulseNeg[n] = ((short) -this.pulsePos[n]);
		}
	}
}
