package net.minecraft;

/** Stand-in for Minecraft's CommandBuildContext (CommandRegistryAccess): only what Farfield and the host call. */
public interface class_7157 {
}
