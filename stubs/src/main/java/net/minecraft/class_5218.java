package net.minecraft;

/** Stand-in for Minecraft's LevelResource (WorldSavePath): only what Farfield and the host call. */
public record class_5218(String comp_1234) {
    public static final class_5218 field_24188 = new class_5218(".");
}
