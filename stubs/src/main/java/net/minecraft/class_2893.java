package net.minecraft;

/** Stand-in for Minecraft's GenerationStep: the steps of generating a chunk. */
public final class class_2893 {
    private class_2893() {
    }

    /** Decoration: the feature steps; the host places only vegetation. */
    public enum class_2895 {
        field_13178
    }
}
