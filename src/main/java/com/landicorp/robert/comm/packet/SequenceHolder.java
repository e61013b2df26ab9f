/*
 * Keeps a frame sequence number and a frame length, with a reset.
 */
package com.landicorp.robert.comm.packet;

/**
 * 帧序号与帧长
 */
public interface SequenceHolder {
	void setSequence(short sequence);

	short getSequence();

	void reset();

	void setFrameLength(int length);
}
