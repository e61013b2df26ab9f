package com.landicorp.robert.comm.encoder;

/**
 * 把帧字节调制成音频采样
 */
public abstract class Codec {
	/**
	 * 把 data 的前 lengthBytes 个字节编码到 buffer 的 position 处
	 * 
	 * @return 写入的采样数
	 */
	public abstract int encode(short[] buffer, int position, byte[] data, int lengthBytes);

	/**
	 * @return 编码 data 所需的采样数
	 */
	public abstract int estimateLength(byte[] data);

	/**
	 * 把 buffer 的前 lengthSamples 个采样置为静音
	 * 
	 * @return 置零的采样数
	 */
	public abstract int clearSamples(short[] buffer, int lengthSamples);
}
