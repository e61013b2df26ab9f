package com.landicorp.robert.comm.packet;

import java.util.LinkedList;
import java.util.Queue;

/**
 * FIFO queue of elements handed between threads. Taking blocks while the queue is empty.
 */
public final class WaitQueue<T> {
	private Queue<T> items;

	private final int capacity;

	private int limit;

	public WaitQueue() {
		items = new LinkedList<T>();
		// With the limit at Integer.MAX_VALUE, put never waits for space.
		limit = capacity = Integer.MAX_VALUE;
	}

	private WaitQueue(int limit) {
		this.capacity = Integer.MAX_VALUE;
		this.limit = limit;
		this.items = new LinkedList<T>();
	}

	/**
	 * Blocks while the buffer is full, then adds the element.
	 * 
	 * @param obj
	 *            Information to add to buffer
	 * @return Whether element was successfully added
	 */
	private synchronized boolean waitAndOffer(T obj) {
		boolean result = false;

		while (this.items.size() >= this.limit) {

			try {
				long now = System.currentTimeMillis();

				// Wait a bit
				this.wait(Long.MAX_VALUE);

				if (Long.MAX_VALUE != 0L && (System.currentTimeMillis() - now) >= Long.MAX_VALUE) {
					return result;
				}

			} catch (InterruptedException ie) {
				if (this.items.size() >= this.limit) {
					return result;
				}
			}
		}

		if (this.items.offer(obj)) {
			// Notify any threads waiting on buffer	
			this.notify();

			result = true;
		}

		return result;
	}

	// Put a new element into the buffer.
	public final boolean put(T obj) {
		return this.waitAndOffer(obj);
	}

	/**
	 * Returns null if the wait times out or the thread is interrupted while the queue is empty. A
	 * timeout of 0 waits without limit, as Object.wait(0) does.
	 */
	public final synchronized T takeWithTimeout(long timeout) {
		Object result = null;

		// Wait while there is nothing to take
		while (this.items.size() <= 0) {
			try {
				long now = System.currentTimeMillis();

				// Wait some time
				this.wait(timeout);

				if (timeout != 0 && (System.currentTimeMillis() - now) >= timeout) {
					return (T) result;
				}
			} catch (InterruptedException ie) {
				if (this.items.size() <= 0) {
					return (T) result;
				}
			}
		}

		result = this.items.poll();

		// Notify any threads waiting on buffer	
		this.notify();

		return (T) result;
	}

	// Take an element from the buffer.
	private T takeBlocking() {
		return this.takeWithTimeout(Long.MAX_VALUE);
	}

	// Number of elements in the buffer.
	public final synchronized int size() {
		return this.items.size();
	}

	// Returns the current limit of the buffer.
	private synchronized int getLimit() {
		return this.limit;
	}

	// Clear buffer
	public final synchronized void clear() {
		this.items.clear();
		// Wake any thread waiting on the buffer
		this.notify();
	}
}
