/*
 * Wraps one OpenGL buffer object, using direct state access throughout. grow replaces the object
 * rather than resizing it, so id() changes after a grow and callers must read it again instead of
 * keeping an old id. upload writes at byte offsets into whichever object is current. close deletes
 * the object and zeroes the id, so a second close does nothing.
 */
package io.garremex.farfield.client.render;

import java.nio.IntBuffer;
import java.util.Arrays;

import org.lwjgl.opengl.GL45C;

/** A grow-only GL buffer with convenience uploads - DSA throughout. */
final class GlBuffer implements AutoCloseable {
    private int id;
    private long size;

    GlBuffer(long size) {
        this.size = size;
        this.id = create(size);
    }

    /**
     * Storage made by glNamedBufferStorage cannot be resized in place, which is why grow builds a
     * new buffer.
     */
    private static int create(long size) {
        int id = GL45C.glCreateBuffers();
        // Dynamic storage, so that glNamedBufferSubData can update it.
        GL45C.glNamedBufferStorage(id, size, GL45C.GL_DYNAMIC_STORAGE_BIT);
        return id;
    }

    int id() {
        return id;
    }

    long size() {
        return size;
    }

    void upload(long offset, long[] data, int count) {
        if (count == data.length) {
            GL45C.glNamedBufferSubData(id, offset, data);
        } else {
            // glNamedBufferSubData sends a whole array, so a partial count is first copied into a
            // shorter array; for example, 3 of 8 longs uploads 24 bytes.
            long[] slice = Arrays.copyOf(data, count);
            GL45C.glNamedBufferSubData(id, offset, slice);
        }
    }

    void upload(long offset, int[] data) {
        GL45C.glNamedBufferSubData(id, offset, data);
    }

    void upload(long offset, IntBuffer data) {
        GL45C.glNamedBufferSubData(id, offset, data);
    }

    /** Reallocates to [newSize] if larger, preserving [keep] leading bytes. */
    void grow(long newSize, long keep) {
        // Requests that are smaller or equal do nothing, so the size only ever rises.
        if (newSize <= size) return;

        int bigger = create(newSize);
        if (keep > 0) {
            // Copies the first keep bytes before the old buffer is deleted; keep must fit within
            // the old size.
            GL45C.glCopyNamedBufferSubData(id, bigger, 0, 0, keep);
        }
        GL45C.glDeleteBuffers(id);
        id = bigger;
        size = newSize;
    }

    @Override
    public void close() {
        if (id != 0) {
            GL45C.glDeleteBuffers(id);
            id = 0;
        }
    }
}
