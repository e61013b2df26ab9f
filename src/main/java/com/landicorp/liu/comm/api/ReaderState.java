/*
 * Holds a reader's reply mode byte, an optional byte list, a count and an enabled flag. The
 * ReplyType constants decide whether the list is kept.
 */
package com.landicorp.liu.comm.api;

import java.util.List;

public final class ReaderState {
	private byte mode;

	private List<Byte> data;

	private int count;

	private boolean enabled;

	public ReaderState(byte mode, List<Byte> data) {
		this.mode = mode;
		// At construction, data passed with mode TYPE_A or TYPE_N is discarded and kept as null;
		// any other mode keeps the list as given.
		if (this.mode == ReplyType.TYPE_A || this.mode == ReplyType.TYPE_N) {
			this.data = null;
		} else {
			this.data = data;
		}
	}

	public ReaderState() {
		this.mode = ReplyType.TYPE_A;
		this.data = null;
	}

	public final byte getMode() {
		return mode;
	}

	/**
	 * Changing the mode later does not clear or restore data, so the A/N rule holds only at
	 * construction.
	 */
	public final void setMode(byte mode) {
		this.mode = mode;
	}

	public final void setData(List<Byte> data) {
		this.data = data;
	}

	public final List<Byte> getData() {
		return data;
	}

	/**
	 * count defaults to 0 and enabled to false, because neither constructor sets them.
	 */
	public final int getCount() {
		return count;
	}

	public final void setCount(int count) {
		this.count = count;
	}

	private boolean isEnabled() {
		return enabled;
	}

	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
