package io.garremex.farfield.core.world;

import io.garremex.farfield.core.anvil.KeyRegistry;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * The on-disk half of a {@link KeyRegistry}: one text file, one key per line, line N = id N.
 * Append-only and {@code fsync}ed on {@link #persist()}, because persisted sections store ids and a
 * lost id/string mapping loses them.
 */
public final class KeyFile {
	private final Path file;
	private final KeyRegistry registry;
	/**
	 * Volatile because hasPending() reads it without the lock.
	 */
	private volatile int persisted;

	private KeyFile(final Path file, final KeyRegistry registry, final int persisted) {
		this.file = file;
		this.registry = registry;
		this.persisted = persisted;
	}

	/**
	 * Loads the registry from {@code file} (empty when the file is absent).
	 *
	 * <p>A trailing partial line - a crash mid-append - is truncated away; a repeated key before it
	 * is a hard error.
	 */
	public static KeyFile open(final Path file) throws IOException {
		final KeyRegistry registry = new KeyRegistry();
		int count = 0;
		if (Files.exists(file)) {
			String text = Files.readString(file, StandardCharsets.UTF_8);
			// Without any newline, complete is 0 and the whole content counts as a partial line.
			final int complete = text.lastIndexOf('\n') + 1; // drop a dangling partial line
			if (complete < text.length()) {
				text = text.substring(0, complete);
				// Rewrites the file without the fragment so later appends start on a fresh line.
				Files.writeString(file, text, StandardCharsets.UTF_8);
			}
			for (final String line : text.split("\n")) {
				// A blank line consumes no id.
				if (line.isEmpty()) continue;
				// Each key must receive the next id, count; any other id means it repeats an
				// earlier line.
				if (registry.id(line) != count)
					throw new IOException("duplicate key '" + line + "' in " + file);
				count++;
			}
		}
		return new KeyFile(file, registry, count);
	}

	public KeyRegistry registry() {
		return registry;
	}

	/** Appends and {@code fsync}s the keys added since the last call. */
	public synchronized void persist() throws IOException {
		final int size = registry.size();
		if (size == persisted) return;
		final StringBuilder sb = new StringBuilder();
		// Appended in id order, because a key's line position is its id.
		for (int id = persisted; id < size; id++) sb.append(registry.key(id)).append('\n');
		final Path parent = file.toAbsolutePath().getParent();
		if (parent != null) Files.createDirectories(parent);
		try (var channel = FileChannel.open(file,
			StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.APPEND)) {
			final ByteBuffer bytes = ByteBuffer.wrap(sb.toString().getBytes(StandardCharsets.UTF_8));
			while (bytes.hasRemaining()) channel.write(bytes);
			// Forces both data and metadata to disk, so the appended lines and the new file length
			// persist together.
			channel.force(true);
		}
		// Advanced only after force() returns, so a failed persist leaves the same tail pending
		// for the next call.
		persisted = size;
	}

	public boolean hasPending() {
		return registry.size() != persisted;
	}
}
