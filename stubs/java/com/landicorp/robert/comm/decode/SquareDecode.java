package com.landicorp.robert.comm.decode;

import com.landicorp.robert.comm.setting.CommSetting;

/**
 * Stand-in for the audio-jack reader's square-wave demodulator (signal processing in the vendor SDK).
 * There is no microphone line here: recorded samples carry no reader signal, so no frame is ever
 * decoded.
 */
public class SquareDecode implements Decoder {
	private byte[] result;

	public SquareDecode() {
	}

	@Override
	public void InitDecoder(CommSetting setting) {
		result = null;
	}

	@Override
	public int DecodeDataStream(short[] pcm) {
		return 0;
	}

	@Override
	public byte[] GetDecodeResult() {
		return result;
	}
}
