/*
 * Decodes little-endian values and 7-bit varints from a bounded window of a byte array. reset sets
 * the window and cursor, and each read passes through require before advancing pos. A short input
 * therefore raises IllegalStateException instead of reading past limit.
 */
package io.garremex.farfield.core.util;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.nio.ByteOrder;

/** Little-endian reader over a byte range of an array. Reusable via {@link #reset}. */
public final class ByteReader {
	private static final VarHandle LONG_LE = MethodHandles.byteArrayViewVarHandle(
		long[].class, ByteOrder.LITTLE_ENDIAN);
	private static final VarHandle INT_LE = MethodHandles.byteArrayViewVarHandle(
		int[].class, ByteOrder.LITTLE_ENDIAN);

	private byte[] buf = new byte[0];
	private int pos, limit;

	public ByteReader reset(final byte[] data, final int offset, final int length) {
		// The window must lie inside data; a zero length is accepted and leaves nothing to read.
		if (offset < 0 || length < 0 || offset + length > data.length)
			throw new IllegalArgumentException("range outside the array");
		buf = data;
		pos = offset;
		limit = offset + length;
		return this;
	}

	public int remaining() {
		return limit - pos;
	}

	private void require(final int n) {
		// A negative n is rejected too, so a bad count fails here rather than in arraycopy.
		if (n < 0 || n > limit - pos)
			throw new IllegalStateException(
				"truncated data: need " + n + " bytes, have " + (limit - pos));
	}

	public int readByte() {
		require(1);
		return buf[pos++] & 0xFF;
	}

	public int readVarInt() {
		int v = 0;
		// At most five bytes of seven payload bits each; bytes 0xAC 0x02 give 0x2C | 2 << 7 = 300.
		for (int shift = 0; shift < 35; shift += 7) {
			final int b = readByte();
			v |= (b & 0x7F) << shift;
			if ((b & 0x80) == 0) return v;
		}
		throw new IllegalStateException("varint too long");
	}

	public int readInt() {
		require(4);
		final int v = (int) INT_LE.get(buf, pos);
		pos += 4;
		return v;
	}

	public long readLong() {
		require(8);
		final long v = (long) LONG_LE.get(buf, pos);
		pos += 8;
		return v;
	}

	/** Bulk counterpart of {@link ByteWriter#writeLongs}. */
	public void readLongs(final long[] out) {
		// One bounds check covers every element, so a failure leaves pos unchanged.
		require(out.length * 8);
		for (int i = 0; i < out.length; i++) {
			out[i] = (long) LONG_LE.get(buf, pos);
			pos += 8;
		}
	}

	public void readBytes(final byte[] out, final int offset, final int length) {
		require(length);
		System.arraycopy(buf, pos, out, offset, length);
		pos += length;
	}
}
