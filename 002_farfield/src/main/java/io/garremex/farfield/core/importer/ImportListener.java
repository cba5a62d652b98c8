package io.garremex.farfield.core.importer;

import java.nio.file.Path;

/**
 * Receives per-region and per-chunk events from the importer.
 *
 * <p>Callbacks are invoked from worker threads. Implementations must be thread-safe and should not
 * block. The default methods let listeners opt into only the events they need.
 */
public interface ImportListener {

    /** A listener implementation that ignores every event. */
    ImportListener NONE = new ImportListener() {
    };

    /** A region finished and has been durably marked in the checkpoint, when one is configured. */
    default void regionDone(Path region, int chunksImported) {
    }

    /** Reading, opening or otherwise processing a region failed; the importer continues elsewhere. */
    default void regionFailed(Path region, Throwable error) {
    }

    /** A chunk was malformed inside a readable region. */
    default void chunkFailed(Path region, int chunkX, int chunkZ, Throwable error) {
    }
}
