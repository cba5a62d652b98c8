package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

/** Stand-in for FML's environment: the physical side, set by the host before mods load. */
public final class FMLEnvironment {
    public static Dist dist = Dist.CLIENT;
    public static boolean production = true;

    private FMLEnvironment() {
    }
}
