package net.minecraft;

/** Stand-in for Minecraft's SpriteContents: a sprite's name, size and image (one frame, no animation). */
public class class_7764 {
    private final class_2960 name;
    private final int width;
    private final int height;
    /** Read by the mod through its SpriteContentsAccessor mixin, hence the game's field name. */
    private final class_1011 originalImage;

    /** Host side: contents the size of their image. */
    public class_7764(class_2960 name, class_1011 image) {
        this.name = name;
        this.width = image.method_4307();
        this.height = image.method_4323();
        this.originalImage = image;
    }

    public class_2960 method_45816() { return name; }

    public int method_45807() { return width; }

    public int method_45815() { return height; }

    @Override
    public String toString() {
        return "SpriteContents{name=" + name + ", size=" + width + "x" + height + "}";
    }
}
