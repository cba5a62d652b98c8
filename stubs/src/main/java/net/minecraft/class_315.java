package net.minecraft;

/** Stand-in for Minecraft's Options: only what Farfield and the host call. */
public class class_315 {
    /** "Caption: value", as the game labels an option's button. */
    public static class_2561 method_41783(class_2561 caption, class_2561 value) {
        return class_2561.method_43469("options.generic_value", caption, value);
    }

    /** Saves the game's own options; the host keeps none. */
    public void method_1640() {
    }
}
