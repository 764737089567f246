package com.melsalix.util;

import java.util.ArrayDeque;

/**
 * Keeps the last values added, at most size of them, and their sum.
 */
public class MovingAverage {

	private final int size;
	private final ArrayDeque<Long> values = new ArrayDeque<Long>();
	private long total = 0;

	public MovingAverage(int size) {
		this.size = size;
	}

	public void add(long value) {
		values.addLast(value);
		total += value;
		if (values.size() > size)
			total -= values.removeFirst();
	}

	public int getSize() {
		return values.size();
	}

	public long getTotal() {
		return total;
	}
}
