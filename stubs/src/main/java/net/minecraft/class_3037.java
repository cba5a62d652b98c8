package net.minecraft;

/** Stand-in for Minecraft's FeatureConfiguration: what configures a feature. */
public interface class_3037 {
}
