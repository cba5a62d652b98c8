package net.minecraft;

/** Stand-in for Minecraft's SimpleBlockConfiguration: the block to place. */
public record class_3175(class_4651 comp_156) implements class_3037 {
}
