package net.neoforged.fml;

import java.util.Set;

/** Stand-in for FML's ModList: the ids of the loaded mods. */
public final class ModList {
    private static ModList instance = new ModList(Set.of());
    private final Set<String> ids;

    public ModList(Set<String> ids) {
        this.ids = ids;
    }

    /** Host side: the loaded mods. */
    public static void install(ModList list) {
        instance = list;
    }

    public static ModList get() {
        return instance;
    }

    public boolean isLoaded(String modId) {
        return ids.contains(modId);
    }
}
