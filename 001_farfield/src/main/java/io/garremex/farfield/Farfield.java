/*
 * Holds the mod's id, display name and shared logger, and runs the common startup: it logs the
 * platform, API version and side, starts CPU sampling, then loads the render settings.
 */
package io.garremex.farfield;

import io.garremex.farfield.api.FarfieldApi;
import io.garremex.farfield.lod.RenderSettings;
import io.garremex.farfield.platform.Services;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Farfield {
    public static final String MOD_ID = "farfield";
    public static final String MOD_NAME = "Farfield";
    public static final Logger LOG = LoggerFactory.getLogger(MOD_NAME);

    private Farfield() {
    }

    /** Shared initialisation of the mod. */
    public static void init() {
        LOG.info(
                "{} initialising on {} (API {}, {} environment)",
                MOD_NAME,
                Services.PLATFORM.getPlatformName(),
                FarfieldApi.API_VERSION,
                Services.PLATFORM.isClient() ? "client" : "server"
        );

        // Sampling starts before the settings load, but the performanceLogs flag that gates its
        // output is read only when a report is due, a minute later.
        CpuUsage.start();
        RenderSettings.load();
    }
}
