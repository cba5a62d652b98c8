package io.garremex.farfield.core.anvil;

/**
 * Thrown when a region file or chunk payload does not conform to the Anvil
 * format.
 */
public final class AnvilFormatException extends RuntimeException {
    public AnvilFormatException(String message) {
        super(message);
    }

    public AnvilFormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
