package io.garremex.farfield.platform;

import io.garremex.farfield.Farfield;
import io.garremex.farfield.platform.services.IPlatform;

import java.util.ServiceLoader;

/**
 * Adds support for loader-specific implementations without the need for a dedicated abstraction binding like Architectury does.
 */
public final class Services {

    /**
     * Loaded once when the class initialises. A missing implementation throws here, so Services
     * cannot be used at all without one.
     */
    public static final IPlatform PLATFORM = load(IPlatform.class);

    private Services() {
    }

    /**
     * Uses {@link ServiceLoader} to load platform-specific implementations for services.
     */
    public static <T> T load(final Class<T> type) {
        // Only the first implementation found is used.
        final T service = ServiceLoader.load(type, Services.class.getClassLoader())
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("No implementation for service " + type.getName()));

        Farfield.LOG.debug("Loaded {} for service {}", service, type);
        return service;
    }
}
