/*
 * Covers the two framing layers of the reader link. FrameUtil packs a Bluetooth frame that
 * CommPackage parses back, with its sequence number, length and XOR check byte, and the send
 * number then moves on by a fixed step. PackageTool splits a long message into frames of a set
 * length, and a receiver reassembles them, refusing a frame whose check fails.
 */
package com.landicorp.robert.comm.packet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.landicorp.liu.comm.api.FrameUtil;
import com.landicorp.liu.comm.api.ReaderState;
import com.landicorp.liu.comm.api.ReplyType;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FrameTest {

	@Test
	public void bluetoothFrameParsesBackWithNumberLengthAndCheckByte() {
		// The send frame number is static; the packed frame carries it as its sequence.
		FrameUtil.setSendFrameNumber((short) 0x0123);
		List<Byte> data = new ArrayList<Byte>();
		for (int i = 0; i < 5; i++) {
			data.add((byte) (0xF0 + i));
		}
		byte[] frame = FrameUtil.packBluetoothFrame(new ReaderState(ReplyType.TYPE_D, data)).toBytes();

		// Eight bytes of overhead plus the 5 data bytes.
		assertEquals(8 + 5, frame.length);
		CommPackage pkg = new CommPackage(frame);
		assertEquals(CommPackage.STATUS_OK, pkg.getStatus());
		assertEquals(ReplyType.TYPE_D, pkg.getCommand());
		assertEquals(0x0123, pkg.getSequence());
		assertEquals(5, pkg.getDataLength());
		assertArrayEquals(new byte[] { (byte) 0xF0, (byte) 0xF1, (byte) 0xF2, (byte) 0xF3, (byte) 0xF4 }, pkg.getData());
		// the check byte makes type..check XOR to zero
		assertEquals(0, CommPackage.xorChecksum(frame, 1, frame.length - 2));
		// the next frame number moves on by FRAME_NUMBER_STEP
		assertEquals(0x0123 + FrameUtil.FRAME_NUMBER_STEP, FrameUtil.getSendFrameNumber());
	}

	@Test
	public void splitFramesReassembleAndABadCheckIsRefused() {
		byte[] message = new byte[600];
		for (int i = 0; i < message.length; i++) {
			message[i] = (byte) (i * 7);
		}
		PackageTool sender = new PackageTool();
		sender.setFrameLength(256);
		sender.setSequence((short) 1);
		// Frames of 256 data bytes: 600 is 256 + 256 + 88, so three frames.
		assertEquals(3, sender.pack(CommPackage.TYPE_D, message));

		PackageTool receiver = new PackageTool();
		// The test expects ERR_RESERVED_2 for each frame that is not the last.
		assertEquals(CommPackage.ERR_RESERVED_2, receiver.addPackage(sender.getFrame(0).getRawFrame()));
		assertEquals(CommPackage.ERR_RESERVED_2, receiver.addPackage(sender.getFrame(1).getRawFrame()));
		byte[] last = sender.getFrame(2).getRawFrame().clone();
		// The last frame is 8 overhead bytes plus the 88 left over, 96 in all.
		assertEquals(8 + 600 - 512, last.length);

		byte[] broken = last.clone();
		broken[10] ^= 0x01;
		// One flipped bit in the data breaks the check byte. The receiver still holds the first
		// two frames, since the intact last frame then completes the message.
		assertEquals(CommPackage.ERR_CHECKSUM, receiver.addPackage(broken));
		assertEquals(CommPackage.STATUS_OK, receiver.addPackage(last));
		assertArrayEquals(message, receiver.takeData());

		// a length field longer than the frame
		byte[] cut = new byte[last.length - 3];
		System.arraycopy(last, 0, cut, 0, cut.length);
		// Dropping 3 bytes leaves the length field claiming more than the frame holds.
		assertEquals(CommPackage.ERR_INCOMPLETE, new CommPackage(cut).getStatus());
	}
}
