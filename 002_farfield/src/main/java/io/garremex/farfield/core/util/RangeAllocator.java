package io.garremex.farfield.core.util;

import java.util.Map;
import java.util.TreeMap;

/**
 * First-fit allocator over {@code [0, capacity)} offsets with coalescing release.
 * {@link #allocate} returns {@code -1} when nothing fits; the owner can then {@link #grow} the
 * allocator.
 */
public final class RangeAllocator {
	/** Free ranges keyed by start offset; kept maximal (adjacent ranges merge on release). */
	private final TreeMap<Long, Long> free = new TreeMap<>();
	private long capacity, used;

	public RangeAllocator(final long capacity) {
		this.capacity = capacity;
		// With capacity 0 the free list starts empty, and allocate returns -1 until grow().
		if (capacity > 0) free.put(0L, capacity);
	}

	/** First-fit: the lowest free range large enough. @return the start offset, or -1 if none fit. */
	public long allocate(final long length) {
		if (length <= 0) throw new IllegalArgumentException("length must be positive: " + length);
		for (final Map.Entry<Long, Long> e : free.entrySet()) {
			final long size = e.getValue();
			if (size < length) continue;
			final long start = e.getKey();
			// The method returns right after changing the map, so the iterator is never advanced
			// over a modified map.
			free.remove(start);
			// The unused tail of the chosen range stays free at start + length.
			if (size > length) free.put(start + length, size - length);
			used += length;
			return start;
		}
		return -1;
	}

	/**
	 * Returns a range to the free list, merging with adjacent free ranges. A range starting inside
	 * the preceding free range is rejected as a double release.
	 */
	public void release(final long start, final long length) {
		final long end = start + length;
		final Map.Entry<Long, Long> before = free.floorEntry(start);
		// A floor entry that reaches past start means the range overlaps one that is already free.
		if (before != null && before.getKey() + before.getValue() > start)
			throw new IllegalStateException("range " + start + "+" + length + " is already free");
		long newStart = start, newLength = length;
		if (before != null && before.getKey() + before.getValue() == start) {
			newStart = before.getKey();
			newLength += before.getValue();
			free.remove(before.getKey());
		}
		// A free range starting exactly at end is absorbed into the released one.
		final Long after = free.get(end);
		if (after != null) {
			newLength += after;
			free.remove(end);
		}
		free.put(newStart, newLength);
		used -= length;
	}

	/** Extends capacity; the new tail joins the free list, merged with a free range touching the end. */
	public void grow(final long newCapacity) {
		if (newCapacity <= capacity) return;
		// The new tail merges with a free range that ends at the old capacity, e.g. free [90,100)
		// grown to 160 becomes [90,160).
		release0(capacity, newCapacity - capacity);
		capacity = newCapacity;
	}

	/** Frees a range that was never allocated, leaving {@link #used()} unchanged. */
	private void release0(final long start, final long length) {
		// Pre-adding length cancels the subtraction inside release(), so used stays unchanged.
		used += length;
		release(start, length);
	}

	public long capacity() {
		return capacity;
	}

	public long used() {
		return used;
	}
}
