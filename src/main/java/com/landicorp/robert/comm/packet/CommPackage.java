/*
 * Builds and parses one serial frame laid out as STX, command byte, 16-bit big-endian sequence,
 * 16-bit big-endian data length, data, XOR checksum and an end byte (ETX for the last frame of a
 * message, ETB when more frames follow). The constructor chosen sets the direction: no argument
 * gives an empty package, a byte array is parsed with its outcome kept in status, and data with
 * type, sequence and end marker is encoded into rawFrame. A built frame is always 8 bytes longer
 * than its data, and its checksum is the XOR of every byte between STX and the checksum slot.
 */
package com.landicorp.robert.comm.packet;

public final class CommPackage {
    public static final byte TYPE_S = 'S';
    public static final byte TYPE_M = 'M';

    public static final int STATUS_OK = 0;

    public static final int ERR_NO_STX = -1;
    public static final int ERR_INCOMPLETE = -2;
    public static final int ERR_BAD_COMMAND = -3;
    public static final int ERR_CHECKSUM = -4;
    public static final int ERR_BAD_ETX = -5;
    public static final int ERR_LENGTH = -6;
    public static final int ERR_STATE = -7;
    public static final int ERR_OVERFLOW = -8;
    public static final int ERR_RESERVED_1 = -9;
    public static final int ERR_RESERVED_2 = -10;
    public static final int ERR_RESERVED_3 = -11;

    public static final int ERR_LENGTH_ALT = -6;
    public static final int ERR_STATE_ALT = -7;
    public static final int ERR_OVERFLOW_ALT = -8;
    public static final int ERR_RESERVED_4 = -9;
    public static final int ERR_RESERVED_5 = -10;
    public static final int ERR_RESERVED_6 = -11;

    public static final byte FRAME_STX = 0x02;
    public static final byte FRAME_ETB = 0x17;
    public static final byte FRAME_ETX = 0x03;

    public static final byte TYPE_A = 'A';
    public static final byte TYPE_N = 'N';
    public static final byte TYPE_D = 'D';
    public static final byte TYPE_P = 'P';
    public static final byte TYPE_C = 'C';

    /**
     * The seven command bytes that parseFrame accepts; any other command byte yields
     * ERR_BAD_COMMAND.
     */
    public static final byte[] TYPE_CODES = new byte[]{TYPE_A, TYPE_N,
            TYPE_D, TYPE_P, TYPE_C, TYPE_S, TYPE_M};

    private byte startFlag = FRAME_STX;
    private byte endFlag;
    private short sequence;
    private int dataLength;
    private byte command;
    private byte checksum;
    private byte[] data;
    private byte[] rawFrame;
    /**
     * Holds the parseFrame result for parsed packages; built and empty packages keep the default
     * 0, which is STATUS_OK.
     */
    private int status;

    public CommPackage() {
        startFlag = FRAME_STX;
        endFlag = 0;
        sequence = 0;
        dataLength = 0;
        command = 0;
        checksum = 0;
        data = null;
        rawFrame = null;
        status = 0;
    }

    // / <summary>
    // / Raw frame packet parsing
    // / </summary>
    // / <param name="Frame"></param>
    // / <returns></returns>
    public CommPackage(byte[] frame) {
        // Only the decoded fields are filled and rawFrame stays null, so getRawFrame returns null
        // for a parsed package; a null frame throws NullPointerException at frame.length.
        status = this.parseFrame(frame);
    }

    public CommPackage(byte[] data, byte type, short seq, boolean isEnd) {
        this.buildFrame(data, type, seq, isEnd);
    }

    // / <summary>
    // / Calculate the checksum value, if the return value is empty, 0 check
    // passed;
    // / </summary>
    // / <param name="sourceBytes">
    // / Start byte array for 0 checksum
    // / </param>
    // / <param name="startIndex">
    // / The beginning of the calculation bit
    // / </param>
    // / <param name="count">
    // / The length of the calculation
    // / </param>
    // / <returns></returns>
    public static byte xorChecksum(byte[] sourceBytes, int startIndex, int count) {
        // XORs count bytes from startIndex, stopping early at the array end; for example {0x0F,
        // 0xF0} gives 0xFF, and count 0 gives 0. XOR-ing a frame's covered bytes together with its
        // stored checksum gives 0, which is why parseFrame treats a zero result as a pass.
        byte xorValue = 0;
        int counter = startIndex;

        while (counter < sourceBytes.length && counter < (startIndex + count)) {
            xorValue ^= sourceBytes[counter];
            counter++;
        }

        return xorValue;
    }

    public final int getStatus() {
        return status;
    }

    private byte[] buildFrame(byte[] pkgData, byte type, short seq,
                              boolean isEnd) {
        command = type;
        sequence = seq;
        if (pkgData != null) {
            this.data = pkgData;
            dataLength = (short) data.length;
        } else {
            this.data = null;
            dataLength = 0;
        }
        if (isEnd) {
            endFlag = FRAME_ETX;
        } else {
            endFlag = FRAME_ETB;
        }

        // Covers the command, both sequence bytes, both length bytes and all data. Example:
        // command 'D' (0x44), sequence 0, data {0x01} gives 0x44^0^0^0x00^0x01^0x01 = 0x44, so the
        // frame is 02 44 00 00 00 01 01 44 03.
        checksum = 0;
        checksum ^= type;
        checksum ^= (byte) (this.sequence >> 8 & 0x00FF);
        checksum ^= (byte) (this.sequence & 0x00FF);
        checksum ^= (byte) (this.dataLength >> 8 & 0x00FF);
        checksum ^= (byte) (this.dataLength & 0x00FF);
        if (data != null) {
            checksum ^= xorChecksum(this.data, 0, this.data.length);
        }

        // Six header bytes, then the data, checksum and end flag; null data gives an 8-byte frame
        // with length 0.
        rawFrame = new byte[8 + this.dataLength];
        int index = 0;
        this.rawFrame[index++] = this.startFlag;
        this.rawFrame[index++] = this.command;
        this.rawFrame[index++] = (byte) (this.sequence >> 8 & 0x00FF);
        this.rawFrame[index++] = (byte) (this.sequence & 0x00FF);
        this.rawFrame[index++] = (byte) (this.dataLength >> 8 & 0x00FF);
        this.rawFrame[index++] = (byte) (this.dataLength & 0x00FF);
        if (data != null) {
            System.arraycopy(data, 0, rawFrame, index, data.length);
            index += data.length;
        }
        rawFrame[index++] = checksum;
        rawFrame[index++] = endFlag;

        return rawFrame;
    }

    private int parseFrame(byte[] frame) {
        int status = STATUS_OK;
        int startIndex = -1;
        // Bytes before the first STX are skipped; only that first 0x02 is tried as a frame start.
        for (int i = 0; i < frame.length; i++) {
            if (frame[i] == FRAME_STX) {
                startIndex = i;
                break;
            }
        }

        if (startIndex >= 0) {
            // Eight bytes is the smallest frame (no data), so anything shorter after STX is
            // reported as ERR_INCOMPLETE.
            if (frame.length >= 8 + startIndex) {
                int pos = startIndex;
                // Startup signs
                this.startFlag = frame[pos++];

                // command
                this.command = frame[pos++];
                if (this.command != TYPE_A && this.command != TYPE_N
                        && this.command != TYPE_D && this.command != TYPE_P
                        && this.command != TYPE_C && this.command != TYPE_S && this.command != TYPE_M) {
                    status = ERR_BAD_COMMAND;
                } else {
                    // The high byte is shifted and masked with 0xff00 and the low byte masked with
                    // 0x00ff so negative bytes do not sign-extend.
                    this.sequence = (short) (frame[pos++] << 8 & 0xff00);
                    this.sequence |= (short) (frame[pos++] & 0x00ff);
                    // Data Length
                    this.dataLength = (short) (frame[pos++] << 8 & 0xff00);
                    this.dataLength |= (short) (frame[pos++] & 0x00ff);

                    // Data Length
                    if (this.dataLength < 0) {
                        status = ERR_INCOMPLETE;
                    } else {
                        // Data Length + 1 byte check and 1 byte end
                        if (2 + this.dataLength + pos <= frame.length) {
                            // Data domain
                            this.data = new byte[this.dataLength];
                            System.arraycopy(frame, pos, this.data, 0,
                                    this.dataLength);

                            // Checksum
                            pos += this.dataLength;
                            this.checksum = frame[pos++];

                            // End identification
                            this.endFlag = frame[pos++];
                            // Only ETB frames are checksum-tested here. An ETX frame keeps
                            // STATUS_OK because, when PackageTool.pack builds it, its checksum
                            // covers the whole message, and PackageTool.unpack checks it there.
                            if (this.endFlag == FRAME_ETB) {
                                // 6 + data length spans the command, sequence, length, data and
                                // the stored checksum, so a correct frame XORs to 0.
                                byte xor = xorChecksum(frame, startIndex + 1,
                                        6 + data.length);
                                if (xor != 0) {
                                    status = ERR_CHECKSUM;
                                } else {
                                    // A checked ETB part reports ERR_RESERVED_2, which
                                    // PackageTool.unpack takes as an accepted part of a longer
                                    // message.
                                    status = ERR_RESERVED_2;
                                }
                            } else if (this.endFlag != FRAME_ETX) {
                                status = ERR_BAD_ETX;
                            }
                        } else {
                            status = ERR_INCOMPLETE;
                        }
                    }
                }
            } else {
                status = ERR_INCOMPLETE;
            }
        } else {
            status = ERR_NO_STX;
        }

        return status;
    }

    public final byte getCommand() {
        return command;
    }

    private void setCommand(byte command) {
        this.command = command;
    }

    public final short getSequence() {
        return sequence;
    }

    public final int getDataLength() {
        return dataLength;
    }

    public final byte getChecksum() {
        return checksum;
    }

    public final void setChecksum(byte value) {
        checksum = value;
    }

    private byte getStartFlag() {
        return startFlag;
    }

    public final byte getEndFlag() {
        return endFlag;
    }

    public final byte[] getData() {
        return data;
    }

    private void setData(byte[] bytes) {
        data = bytes;
        if (data != null) {
            // Keeps dataLength in step with data; null leaves the old length.
            dataLength = (short) data.length;
        }
    }

    private byte[] rebuildFrame() {
        // Regenerates rawFrame from the current fields and treats the package as final exactly
        // when its end flag is ETX.
        return this.buildFrame(data, command, sequence, this.endFlag == FRAME_ETX);
    }

    public final byte[] getRawFrame() {
        // For final frames the second-to-last byte is overwritten with the current checksum, so a
        // value set later through setChecksum, as PackageTool.pack does, reaches the sent
        // bytes.
        if (FRAME_ETX == this.endFlag && this.rawFrame != null
                && this.rawFrame.length >= 2) {
            this.rawFrame[this.rawFrame.length - 2] = this.checksum;
        }

        return rawFrame;
    }
}
