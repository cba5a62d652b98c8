package net.minecraft;

/** Stand-in for Minecraft's NativeImage: an RGBA image whose pixels read as 0xAABBGGRR ints (red in the low byte). */
public class class_1011 {
    private final int width;
    private final int height;
    private final int[] pixels;

    /** A transparent black image of the given size. */
    public class_1011(int width, int height, boolean useCalloc) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Invalid image size " + width + "x" + height);
        }
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public int method_4307() { return width; }

    public int method_4323() { return height; }

    /** The pixel at (x, y) as 0xAABBGGRR. */
    public int method_4315(int x, int y) {
        return pixels[index(x, y)];
    }

    /** Sets the pixel at (x, y), given as 0xAABBGGRR. */
    public void method_4305(int x, int y, int abgr) {
        pixels[index(x, y)] = abgr;
    }

    private int index(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of " + width + "x" + height);
        }
        return y * width + x;
    }
}
