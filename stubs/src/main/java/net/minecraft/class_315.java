package net.minecraft;

/** Stand-in for Minecraft's Options: only what Farfield and the host call. */
public class class_315 {
    private final class_7172<Integer> fov = new class_7172<>("options.fov", class_7172.method_42717(class_2561.method_43470("")),
            (caption, value) -> method_41783(caption, class_2561.method_43470(Integer.toString(value))), new class_7172.class_7174(30, 110), 70, v -> { });
    private final class_7172<Integer> biomeBlend = new class_7172<>("options.biomeBlendRadius", class_7172.method_42717(class_2561.method_43470("")),
            (caption, value) -> method_41783(caption, class_2561.method_43470(Integer.toString(value))), new class_7172.class_7174(0, 7), 2, v -> { });
    private volatile int renderDistance = 6;

    /** The render distance in chunks, as the server allows it. */
    public int method_38521() { return renderDistance; }

    /** Host side: the render distance. */
    public void setRenderDistance(int chunks) { renderDistance = chunks; }

    public class_7172<Integer> method_41808() { return fov; }

    public class_7172<Integer> method_41805() { return biomeBlend; }

    /** "Caption: value", as the game labels an option's button. */
    public static class_2561 method_41783(class_2561 caption, class_2561 value) {
        return class_2561.method_43469("options.generic_value", caption, value);
    }

    /** Saves the game's own options; the host keeps none. */
    public void method_1640() {
    }
}
