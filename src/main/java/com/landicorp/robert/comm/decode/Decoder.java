/*
 * Demodulates recorded PCM samples into frame bytes: initialise it with settings, feed it sample
 * blocks, and fetch a frame after decoding returns a positive value.
 */
package com.landicorp.robert.comm.decode;

import com.landicorp.robert.comm.setting.CommSetting;

/**
 * 把录到的音频采样解调成帧字节
 */
public interface Decoder {
	void InitDecoder(CommSetting setting);

	/**
	 * @return 大于 0 表示已解出一帧，可用 GetDecodeResult 取出
	 */
	int DecodeDataStream(short[] pcm);

	byte[] GetDecodeResult();
}
