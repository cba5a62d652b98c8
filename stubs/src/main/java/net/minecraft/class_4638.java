package net.minecraft;

/** Stand-in for Minecraft's RandomPatchConfiguration: how many tries, how far they spread, and what each places. */
public record class_4638(int comp_149, int xzSpread, int ySpread, class_6880<class_6796> comp_155) implements class_3037 {
}
