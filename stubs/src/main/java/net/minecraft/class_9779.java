package net.minecraft;

/** Stand-in for Minecraft's DeltaTracker (RenderTickCounter): the level renderer takes it; nothing reads it. */
public interface class_9779 {
}
