package io.garremex.farfield.api;

/**
 * Farfield's API surface; {@link #API_VERSION} is the version of this API.
 */
public final class FarfieldApi {

    /**
     * Reported in the start-up log line by Farfield.init.
     */
    public static final int API_VERSION = 0;

    private FarfieldApi() {}
}
