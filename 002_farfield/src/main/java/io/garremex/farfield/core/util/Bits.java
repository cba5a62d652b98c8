package io.garremex.farfield.core.util;

/** Bit-matrix helpers. */
public final class Bits {
	private Bits() {
	}

	/**
	 * In-place transpose of a 32x32 bit matrix packed into 32 ints starting at {@code off}, one row
	 * per int, by swapping ever smaller blocks (16, 8, 4, 2, 1 bits).
	 */
	public static void transpose32(final int[] a, final int off) {
		// After j halves, m ^= m << j gives the next block mask, e.g. j=8 turns 0x0000FFFF into
		// 0x00FF00FF.
		for (int j = 16, m = 0x0000FFFF; j != 0; j >>>= 1, m ^= m << j) {
			// Visits rows whose j bit is clear, each paired with row k + j; for j=2 that is k = 0,
			// 1, 4, 5, 8, 9 and so on.
			for (int k = 0; k < 32; k = ((k + j + 1) & ~j)) {
				final int t = ((a[off + k] >>> j) ^ a[off + k + j]) & m;
				a[off + k + j] ^= t;
				a[off + k] ^= t << j;
			}
		}
	}
}
