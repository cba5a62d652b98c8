package io.garremex.farfield.fabric;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import io.garremex.farfield.client.FarfieldSettingsScreen;

/**
 * ModMenu integration: exposes the settings screen as this mod's config screen.
 */
public final class FarfieldModMenu implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        // The constructor takes the parent screen, so the constructor reference serves as the
        // factory.
        return FarfieldSettingsScreen::new;
    }
}
