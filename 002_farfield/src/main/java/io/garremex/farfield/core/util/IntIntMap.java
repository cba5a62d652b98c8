package io.garremex.farfield.core.util;

import java.util.Arrays;

/**
 * Open-addressing int-&gt;int map with linear probing. No boxing, no removal; the table doubles
 * when it would pass half load. Keys must not equal {@link #EMPTY}.
 */
public final class IntIntMap {
	private static final int EMPTY = Integer.MIN_VALUE;

	private int[] keys;
	private int[] values;
	private int size, mask;

	/** @param expected expected number of distinct keys; the table is sized for a half load factor. */
	public IntIntMap(final int expected) {
		// Rounds up to a power of two above twice the expected count so mask works; expected 3 or
		// 4 both give 8 slots.
		final int capacity = Integer.highestOneBit(Math.max(4, expected * 2 - 1)) << 1;
		allocate(capacity);
	}

	private void allocate(final int capacity) {
		keys = new int[capacity];
		values = new int[capacity];
		Arrays.fill(keys, EMPTY);
		mask = capacity - 1;
		size = 0;
	}

	private static int mix(final int key) {
		final int h = key * -0x61C88647; // Fibonacci hashing
		// Folds the high bits into the low ones, since only the low bits pass the mask.
		return h ^ h >>> 16;
	}

	/** @return the value for {@code key}, or {@code -1} if absent. */
	public int get(final int key) {
		// Half load keeps at least one EMPTY slot, so the probe always ends.
		for (int i = mix(key) & mask; ; i = (i + 1) & mask) {
			final int k = keys[i];
			if (k == key) return values[i];
			if (k == EMPTY) return -1;
		}
	}

	public void put(final int key, final int value) {
		if (key == EMPTY)
			throw new IllegalArgumentException("reserved key " + key);
		// Grows before probing, so even an overwrite of an existing key can trigger a resize.
		if ((size + 1) * 2 > keys.length) {
			final int[] oldKeys = keys, oldValues = values;
			allocate(oldKeys.length * 2);
			// allocate() zeroed size, and re-inserting through put rebuilds the count.
			for (int i = 0; i < oldKeys.length; i++) if (oldKeys[i] != EMPTY)
				put(oldKeys[i], oldValues[i]);
		}
		int i = mix(key) & mask;
		while (keys[i] != EMPTY && keys[i] != key) i = (i + 1) & mask;
		if (keys[i] == EMPTY) size++;
		keys[i] = key;
		values[i] = value;
	}

	public int size() {
		return size;
	}

	public void clear() {
		Arrays.fill(keys, EMPTY);
		size = 0;
	}
}
