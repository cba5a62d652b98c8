package net.neoforged.neoforge.client.gui;

import net.minecraft.class_437;
import net.neoforged.fml.ModContainer;

/** Stand-in for NeoForge's IConfigScreenFactory: makes a mod's config screen for the mod list's config button. */
@FunctionalInterface
public interface IConfigScreenFactory {
    class_437 createScreen(ModContainer container, class_437 parent);
}
