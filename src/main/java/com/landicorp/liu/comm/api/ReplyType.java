package com.landicorp.liu.comm.api;

/**
 * Each reply type indicator is one byte, the ASCII code of its letter. ReaderState drops data for
 * TYPE_A and TYPE_N.
 */
public final class ReplyType {

	/** Type indicator 'A'. */
	public static final byte TYPE_A = 0x41;

	/** Type indicator 'N'. */
	public static final byte TYPE_N = 0x4e;

	/** Type indicator 'D'. */
	public static final byte TYPE_D = 0x44;

	/** Type indicator 'P'. */
	public static final byte TYPE_P = 0x50;

	/** Type indicator 'C'. */
	public static final byte TYPE_C = 0x43;

	/** Type indicator 'S'. */
	public static final byte TYPE_S = 0x53;

	/** Type indicator 'M'. */
	public static final byte TYPE_M = 0x4D;
}
