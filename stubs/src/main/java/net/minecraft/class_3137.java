package net.minecraft;

/** Stand-in for Minecraft's RandomBooleanFeatureConfiguration: two features, each picked half the time. */
public final class class_3137 implements class_3037 {
    public final class_6880<class_6796> field_13740;
    public final class_6880<class_6796> field_13739;

    public class_3137(class_6880<class_6796> featureTrue, class_6880<class_6796> featureFalse) {
        this.field_13740 = featureTrue;
        this.field_13739 = featureFalse;
    }
}
