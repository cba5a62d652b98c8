package net.neoforged.neoforge.client.event;

import java.util.List;

import net.minecraft.class_304;
import net.neoforged.bus.api.Event;

/** Stand-in for NeoForge's RegisterKeyMappingsEvent, posted on the mod bus: the keys mods add to the controls. */
public class RegisterKeyMappingsEvent extends Event {
    private final List<class_304> keys;

    public RegisterKeyMappingsEvent(List<class_304> keys) {
        this.keys = keys;
    }

    public void register(class_304 key) {
        keys.add(key);
    }
}
