package net.minecraft;

/** Stand-in for Minecraft's HugeMushroomFeatureConfiguration: a huge mushroom's cap and stem blocks and cap radius. */
public final class class_4635 implements class_3037 {
    public final class_4651 field_21230;
    public final class_4651 field_21231;
    public final int field_21232;

    public class_4635(class_4651 capProvider, class_4651 stemProvider, int foliageRadius) {
        this.field_21230 = capProvider;
        this.field_21231 = stemProvider;
        this.field_21232 = foliageRadius;
    }
}
