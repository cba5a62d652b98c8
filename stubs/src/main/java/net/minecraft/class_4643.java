package net.minecraft;

/** Stand-in for Minecraft's TreeConfiguration: a tree's trunk and leaf blocks and how each is shaped. */
public final class class_4643 implements class_3037 {
    public final class_4651 field_21288;
    public final class_5141 field_24136;
    public final class_4651 field_29280;
    public final class_4647 field_24135;

    public class_4643(class_4651 trunkProvider, class_5141 trunkPlacer, class_4651 foliageProvider, class_4647 foliagePlacer) {
        this.field_21288 = trunkProvider;
        this.field_24136 = trunkPlacer;
        this.field_29280 = foliageProvider;
        this.field_24135 = foliagePlacer;
    }
}
