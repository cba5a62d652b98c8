package io.garremex.farfield.core.util;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Growable little-endian byte buffer. Reusable via {@link #reset()}. {@link #array()}
 * exposes the internal buffer without a copy, meant for consumers that take an explicit length.
 */
public final class ByteWriter {
	private static final VarHandle LONG_LE = MethodHandles.byteArrayViewVarHandle(
		long[].class, ByteOrder.LITTLE_ENDIAN);
	private static final VarHandle INT_LE = MethodHandles.byteArrayViewVarHandle(
		int[].class, ByteOrder.LITTLE_ENDIAN);

	private byte[] buf;
	private int pos;

	public ByteWriter(final int initialCapacity) {
		buf = new byte[Math.max(16, initialCapacity)];
	}

	public void reset() {
		// Keeps the capacity reached so far; old bytes stay in the buffer but fall outside
		// length().
		pos = 0;
	}

	public int length() {
		return pos;
	}

	/** The internal buffer; only {@code [0, length())} is meaningful. */
	public byte[] array() {
		return buf;
	}

	public byte[] toByteArray() {
		return Arrays.copyOf(buf, pos);
	}

	private void ensure(final int n) {
		// Grows to the larger of the exact need and double the size, so repeated small writes copy
		// amortized O(1) per byte.
		if (pos + n > buf.length) buf = Arrays.copyOf(buf, Math.max(pos + n, buf.length * 2));
	}

	public void writeByte(final int v) {
		ensure(1);
		buf[pos++] = (byte) v;
	}

	public void writeVarInt(int v) {
		// Reserves the longest varint up front so the loop stores need no per-byte check; a
		// negative value always takes five bytes.
		ensure(5);
		// The unsigned shift drains the sign bits, so a negative value still ends after five
		// bytes.
		while ((v & ~0x7F) != 0) {
			buf[pos++] = (byte) (v & 0x7F | 0x80);
			v >>>= 7;
		}
		buf[pos++] = (byte) v;
	}

	public void writeInt(final int v) {
		ensure(4);
		INT_LE.set(buf, pos, v);
		pos += 4;
	}

	public void writeLong(final long v) {
		ensure(8);
		LONG_LE.set(buf, pos, v);
		pos += 8;
	}

	/** Bulk little-endian writer - one capacity check, then tight stores. */
	public void writeLongs(final long[] values) {
		ensure(values.length * 8);
		for (final long v : values) {
			LONG_LE.set(buf, pos, v);
			pos += 8;
		}
	}

	public void writeBytes(final byte[] data, final int offset, final int length) {
		ensure(length);
		System.arraycopy(data, offset, buf, pos, length);
		pos += length;
	}
}
