package net.fabricmc.fabric.api.client.keybinding.v1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.class_304;

/** Stand-in for Fabric API's KeyBindingHelper: the registered keys, for the controls (the host). */
public final class KeyBindingHelper {
    private static final List<class_304> KEYS = new CopyOnWriteArrayList<>();

    private KeyBindingHelper() {
    }

    public static class_304 registerKeyBinding(class_304 key) {
        KEYS.add(key);
        return key;
    }

    /** Host side: the key registered under a name (the first one for null), or null. */
    public static class_304 find(String name) {
        return KEYS.stream().filter(k -> name == null || k.method_1431().equals(name)).findFirst().orElse(null);
    }
}
