package io.garremex.farfield.core.importer;

import io.garremex.farfield.core.anvil.ChunkData;

/**
 * Receives each fully decoded chunk on the importer's worker thread.
 *
 * <p>The {@link ChunkData} instance is owned by the calling worker and is reused for the next
 * chunk. Implementations must copy any data they wish to retain before returning.
 */
@FunctionalInterface
public interface ChunkSink {

    /**
     * Stores or inspects a decoded chunk.
     *
     * @throws InterruptedException if interrupted; the calling worker then stops
     */
    void accept(ChunkData chunk) throws InterruptedException;
}
