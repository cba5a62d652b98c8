/*
 * Each colour holds only its 0xRRGGBB value; unlike Minecraft's MapColor, it has no numeric id, no
 * colour table and no brightness shading.
 */
package net.minecraft;

/** Stand-in for Minecraft's MapColor: a block's colour on maps, 0xRRGGBB. */
public final class class_3620 {
    /** NONE: blocks maps do not show. */
    public static final class_3620 field_16008 = new class_3620(0);
    /** Host side: the colours the host's blocks take. */
    public static final class_3620 GRASS = new class_3620(0x7FB238);
    public static final class_3620 SAND = new class_3620(0xF7E9A3);
    public static final class_3620 FIRE = new class_3620(0xFF0000);
    public static final class_3620 ICE = new class_3620(0xA0A0FF);
    public static final class_3620 PLANT = new class_3620(0x007C00);
    public static final class_3620 SNOW = new class_3620(0xFFFFFF);
    public static final class_3620 DIRT = new class_3620(0x976D4D);
    public static final class_3620 STONE = new class_3620(0x707070);
    public static final class_3620 WATER = new class_3620(0x4040FF);
    public static final class_3620 WOOD = new class_3620(0x8F7748);
    public static final class_3620 COLOR_ORANGE = new class_3620(0xD87F33);
    public static final class_3620 COLOR_PURPLE = new class_3620(0x7F3FB2);
    public static final class_3620 GOLD = new class_3620(0xFAEE4D);
    public static final class_3620 COLOR_BROWN = new class_3620(0x664C33);
    public static final class_3620 NETHER = new class_3620(0x700200);
    public static final class_3620 PODZOL = new class_3620(0x815631);

    /** col: 0xRRGGBB */
    public final int field_16011;

    private class_3620(int col) {
        this.field_16011 = col;
    }
}
