/*
 * Splits outgoing data into CommPackage frames and reassembles incoming frames into one message,
 * using a single packages list for both directions. For sending, pack fills the list and callers
 * read the frames with getPackageCount and getFrame. For receiving, addPackage parses raw bytes
 * and unpack checks and appends each frame until isComplete sees an ETX frame at the end; takeData
 * then returns the data. Because the list is shared, pack discards any partly received message.
 * sequence is the next number when packing and the last accepted number when unpacking, and reset
 * clears both.
 */
package com.landicorp.robert.comm.packet;

import java.util.ArrayList;
import java.util.List;

public final class PackageTool implements PacketSizeConfig, SequenceHolder,
        PackageBuffer {
    private static final String LOG_FILE = "I-PackageTool.txt";

    protected List<CommPackage> packages = new ArrayList<CommPackage>();
    /**
     * Maximum data bytes per frame, 256 by default; it must be positive because pack divides by
     * it.
     */
    protected int packetSize = 0x100;
    protected short sequence = 0;

    public PackageTool() {
    }

    private PackageTool(int size) {
        packetSize = size;
    }

    @Override
    public final void setFrameLength(int size) {
        packetSize = size;
    }

    @Override
    public final int getPacketSize() {
        return packetSize;
    }

    @Override
    public final void reset() {
        packages.clear();
        sequence = 0;
    }

    // /<summary>
    // /Set the sequence number for accumulating receipt of data packets.
    // /</summary>
    @Override
    public final void setSequence(short value) {
        sequence = value;
    }

    @Override
    public final short getSequence() {
        return sequence;
    }

    /**
     * Message-level checksum over all data XORed together, the command and sequence of the first
     * frame, and the low 16 bits of the total length. Example: command 0x44, sequence 5, frames
     * {0x01} and {0x02}: 0x44^0x05^0x02 (length)^0x01^0x02 = 0x40. For a single frame it equals
     * that frame's own checksum.
     */
    private static byte checksum(List<CommPackage> packages) {
        byte checksum = 0;
        if (packages.size() > 0) {
            short sequence = packages.get(0).getSequence();
            checksum ^= packages.get(0).getCommand();
            checksum ^= (byte) (sequence >> 8 & 0x00FF);
            checksum ^= (byte) (sequence & 0x00FF);

            int dataLength = 0;
            for (int i = 0; i < packages.size(); i++) {
                dataLength += packages.get(i).getDataLength();
                checksum ^= CommPackage.xorChecksum(packages.get(i).getData(), 0,
                        packages.get(i).getData().length);
            }
            checksum ^= (byte) (dataLength >> 8 & 0x00FF);
            checksum ^= (byte) (dataLength & 0x00FF);
        }

        return checksum;
    }

    /**
     * Equals checksum(list) with _package appended, except that the command comes from _package;
     * with an empty list it is the single-frame checksum. unpack uses it to check an ETX frame
     * against everything buffered before it.
     */
    private static byte checksum(List<CommPackage> packages, CommPackage _package) {
        int dataLength = _package.getDataLength();
        short sequence = _package.getSequence();
        byte checksum = CommPackage.xorChecksum(_package.getData(), 0,
                _package.getData().length);

        if (packages.size() > 0) {
            sequence = packages.get(0).getSequence();
            for (int i = 0; i < packages.size(); i++) {
                dataLength += packages.get(i).getDataLength();
                checksum ^= CommPackage.xorChecksum(packages.get(i).getData(), 0,
                        packages.get(i).getData().length);
            }
        }

        checksum ^= _package.getCommand();
        checksum ^= (byte) (sequence >> 8 & 0x00FF);
        checksum ^= (byte) (sequence & 0x00FF);
        checksum ^= (byte) (dataLength >> 8 & 0x00FF);
        checksum ^= (byte) (dataLength & 0x00FF);
        return checksum;
    }

    /**
     * Single-frame checksum, the same value buildFrame writes; used for A and N packages.
     */
    private static byte checksum(CommPackage _package) {
        byte checksum = 0;
        checksum ^= _package.getCommand();
        checksum ^= (byte) (_package.getSequence() >> 8 & 0x00FF);
        checksum ^= (byte) (_package.getSequence() & 0x00FF);
        checksum ^= (byte) (_package.getDataLength() >> 8 & 0x00FF);
        checksum ^= (byte) (_package.getDataLength() & 0x00FF);
        checksum ^= CommPackage.xorChecksum(_package.getData(), 0,
                _package.getDataLength());

        return checksum;
    }

    @Override
    public final int pack(byte command, byte[] data) {
        packages.clear();

        if (data != null) {
            // Ceiling division. With packetSize 256, 600 bytes give 3 frames of 256, 256 and 88
            // (600 % 256), and 512 bytes give 2 full frames because a zero remainder means the
            // last frame is full. An empty array gives 0 frames and adds nothing.
            int packageCount = (data.length + packetSize - 1) / packetSize;
            int loopCounter = packageCount - 1;
            int lastPackageLength = data.length % packetSize;
            if (lastPackageLength == 0) {
                lastPackageLength = packetSize;
            }

            for (int i = 0; i < loopCounter; i++) {
                byte[] buff = new byte[packetSize];
                System.arraycopy(data, packetSize * i, buff, 0, packetSize);

                // Non-final frames end with ETB.
                CommPackage pkg = new CommPackage(buff, command, sequence, false);
                packages.add(pkg);
                // The sequence keeps counting across calls and is reset only by reset().
                sequence++;
            }

            if (packageCount > 0) // Last packet
            {
                byte[] buff = new byte[lastPackageLength];
                System.arraycopy(data, packetSize * loopCounter, buff, 0,
                        lastPackageLength);

                CommPackage pkg = new CommPackage(buff, command, sequence, true);
                packages.add(pkg);
                sequence++;

                // The last frame's checksum is replaced by the message checksum over all frames,
                // which getRawFrame then writes into the sent bytes.
                byte checksum = checksum(packages);
                packages.get(packages.size() - 1).setChecksum(checksum);
            }
        } else {
            // Null data yields one empty ETX frame, and sequence is not advanced.
            CommPackage pkg = new CommPackage(null, command, sequence, true);
            packages.add(pkg);
        }
        return packages.size();
    }

    @Override
    public final int getPackageCount() {
        return packages.size();
    }

    @Override
    public final CommPackage getFrame(int index) {
        return index < packages.size() ? packages.get(index) : null;
    }

    @Override
    public final byte[] takeData() {
        byte[] data = null;

        // Returns null until the last buffered frame is an ETX frame.
        if ((packages.size() > 0)
                && (packages.get(packages.size() - 1).getEndFlag() == CommPackage.FRAME_ETX)) {
            byte command = packages.get(packages.size() - 1).getCommand();
            // For A and N, only the last frame's data is returned, as a copy, and only that frame
            // is removed.
            if (CommPackage.TYPE_A == command || CommPackage.TYPE_N == command) {
                data = packages.get(packages.size() - 1).getData();
                if (data != null) {
                    data = data.clone();
                }
                packages.remove(packages.size() - 1);
            } else {
                // Data Length
                int length = 0;
                for (int i = 0; i < packages.size(); i++) {
                    length += packages.get(i).getData().length;
                }

                // For other commands, every frame's data is joined in order and the buffer is then
                // emptied.
                data = new byte[length];
                length = 0;
                for (int i = 0; i < packages.size(); i++) {
                    System.arraycopy(packages.get(i).getData(), 0, data, length,
                            packages.get(i).getData().length);
                    length += packages.get(i).getData().length;
                }

                packages.clear();
            }
        }

        return data;
    }

    @Override
    public final int unpack(CommPackage _package) {
        int status = CommPackage.STATUS_OK;
        int rawStatus = _package.getStatus();
        // Parse failures are returned unchanged; only STATUS_OK and the ETB marker ERR_RESERVED_2
        // go on.
        if ((rawStatus != CommPackage.STATUS_OK)
                && (CommPackage.ERR_RESERVED_2 != rawStatus)) {
            status = rawStatus;
        } else {
            // Wrapping 16-bit difference from the last accepted sequence: 0 means a repeat and 1
            // the next frame, so sequence -32768 following 32767 still gives 1.
            short flag = (short) (_package.getSequence() - sequence);

            // A P frame always starts a new message: the buffer is emptied and flag is forced to 1
            // so the repeat test below cannot reject it.
            if ((_package.getCommand() == CommPackage.TYPE_P)) {
                packages.clear();
                flag = 1;
            } else if (_package.getCommand() == CommPackage.TYPE_A
                    || _package.getCommand() == CommPackage.TYPE_N) {
                // A and N frames are checked alone and appended without touching sequence or the
                // repeat test.
                byte checksum = checksum(_package);
                if (checksum == _package.getChecksum()) {
                    packages.add(_package);
                    return status;
                } else {
                    status = CommPackage.ERR_CHECKSUM;
                    return status;
                }
            }

            // Sequence number
            if (flag != 0) {
                // A frame that does not follow the last accepted one drops the partial message,
                // and assembly restarts from this frame.
                if ((packages.size() > 0)
                        && ((short) (_package.getSequence() - sequence) != 1)) {
                    packages.clear();
                }

                if ((_package.getEndFlag() == CommPackage.FRAME_ETX)
                        && (rawStatus == CommPackage.STATUS_OK)) {
                    // On a mismatch the frame is rejected, while earlier frames and sequence stay
                    // as they were.
                    byte checksum = checksum(packages, _package);
                    if (checksum == _package.getChecksum()) {
                        sequence = _package.getSequence();
                        packages.add(_package);
                    } else {
                        status = CommPackage.ERR_CHECKSUM;
                    }
                } else if ((_package.getEndFlag() == CommPackage.FRAME_ETB)
                        && (rawStatus == CommPackage.ERR_RESERVED_2)) {
                    // ETB frames were already XOR-checked in parseFrame, so they are only
                    // appended; ERR_RESERVED_2 tells the caller that more frames are expected.
                    sequence = _package.getSequence();
                    packages.add(_package);
                    status = CommPackage.ERR_RESERVED_2;
                } else {
                    // Reached by combinations parseFrame never produces, for example an unparsed
                    // ETB package built with STATUS_OK.
                    throw new IllegalStateException("PackageTool:AddPack ETX state ["
                            + _package.getEndFlag() + "] or CommPackage state ["
                            + rawStatus + "] is wrong.");
                }
            } else {
                // After reset() the sequence is 0, so a first non-P package numbered 0 also ends
                // up here.
                status = CommPackage.ERR_RESERVED_3; // Repeated packet
            }
        }

        return status;
    }

    @Override
    public final int addPackage(byte[] package_bytes) {
        return unpack(new CommPackage(package_bytes));
    }

    @Override
    public final boolean isComplete() {
        return (packages.size() > 0)
                && (packages.get(packages.size() - 1).getEndFlag() == CommPackage.FRAME_ETX);
    }
}
