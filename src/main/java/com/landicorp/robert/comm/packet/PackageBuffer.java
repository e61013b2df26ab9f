/*
 * Reassembles received frames into one payload: reset, feed frames, then take the data once the
 * package is complete.
 */
package com.landicorp.robert.comm.packet;

/**
 * 接收方向：收到的帧逐个放入，收齐后取出整包数据
 */
public interface PackageBuffer {
	void reset();

	/**
	 * @return CommPackage 的状态码，0 表示整包已收齐
	 */
	int unpack(CommPackage pkg);

	int addPackage(byte[] frame);

	int getPackageCount();

	boolean isComplete();

	byte[] takeData();
}
