package net.minecraft;

/** Stand-in for Minecraft's FullChunkStatus: how much of a loaded chunk is live. */
public enum class_3194 {
    /** A complete chunk, its blocks not ticking. */
    field_44855
}
