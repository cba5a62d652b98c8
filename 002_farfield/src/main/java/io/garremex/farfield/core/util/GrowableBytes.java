package io.garremex.farfield.core.util;

/**
 * A growable byte buffer with a separate logical length.
 *
 * <p>Callers track the valid logical length, while the buffer grows with amortized doubling.
 */
public final class GrowableBytes {
	private byte[] data;
	private int length;

	public GrowableBytes(final int initialCapacity) {
		data = new byte[Math.max(16, initialCapacity)];
	}

	public byte[] data() {
		return data;
	}

	public int length() {
		return length;
	}

	public void setLength(final int length) {
		// Bounded by capacity, not by the previous length, so setLength can expose bytes written
		// directly into data().
		if (length < 0 || length > data.length)
			throw new IllegalArgumentException("length outside capacity: " + length);
		this.length = length;
	}

	/** Ensures capacity for at least {@code capacity} bytes and returns the backing array. */
	public byte[] ensureCapacity(final int capacity) {
		if (capacity > data.length) {
			// Doubling is computed in long so a large array cannot overflow int; the result is
			// capped at Integer.MAX_VALUE - 8.
			final int grown = (int) Math.min(
				Integer.MAX_VALUE - 8L,
				Math.max(capacity, data.length * 2L));
			final byte[] bigger = new byte[grown];
			// Only the first length bytes survive growth, so set the logical length before growing
			// if more must be kept.
			System.arraycopy(data, 0, bigger, 0, length);
			data = bigger;
		}
		return data;
	}
}
