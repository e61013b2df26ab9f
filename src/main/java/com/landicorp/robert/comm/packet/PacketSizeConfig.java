/*
 * Splits outgoing data of a given type into frames, which are then fetched by index.
 */
package com.landicorp.robert.comm.packet;

/**
 * 发送方向：把数据按帧长拆成帧
 */
public interface PacketSizeConfig {
	int getPacketSize();

	/**
	 * @return 拆出的帧数
	 */
	int pack(byte type, byte[] data);

	CommPackage getFrame(int index);
}
