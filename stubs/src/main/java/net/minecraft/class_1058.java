package net.minecraft;

/** Stand-in for Minecraft's TextureAtlasSprite: a sprite's contents and the region of the atlas it fills. */
public class class_1058 {
    private final class_7764 contents;
    private final float u0;
    private final float u1;
    private final float v0;
    private final float v1;

    /** Host side: contents placed at (x, y) in an atlas of the given size, all in texels. */
    public class_1058(class_7764 contents, int x, int y, int atlasWidth, int atlasHeight) {
        this.contents = contents;
        this.u0 = (float) x / atlasWidth;
        this.u1 = (float) (x + contents.method_45807()) / atlasWidth;
        this.v0 = (float) y / atlasHeight;
        this.v1 = (float) (y + contents.method_45815()) / atlasHeight;
    }

    public class_7764 method_45851() { return contents; }

    public float method_4594() { return u0; }

    public float method_4577() { return u1; }

    public float method_4593() { return v0; }

    public float method_4575() { return v1; }

    @Override
    public String toString() {
        return "TextureAtlasSprite{contents=" + contents.method_45816() + ", u0=" + u0 + ", u1=" + u1
                + ", v0=" + v0 + ", v1=" + v1 + "}";
    }
}
