package io.garremex.farfield.client;

import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;

/** Key opening the Farfield settings, bindable in the vanilla controls screen. */
public final class SettingsKey {
    public static final class_304 KEY = new class_304(
            "key.farfield.settings",
            class_3675.field_16237.method_1444(),
            "key.categories.farfield"
    );

    private SettingsKey() {
    }

    public static void tick(class_310 minecraft) {
        while (KEY.method_1436()) { // Consumes every press counted since the last tick
            if (minecraft.field_1755 == null) { // Only when no screen is open
                // Presses made while a screen is open are consumed and dropped, so they never open
                // the settings later.
                minecraft.method_1507(new FarfieldSettingsScreen(null));
            }
        }
    }
}
