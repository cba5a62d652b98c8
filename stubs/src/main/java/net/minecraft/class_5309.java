package net.minecraft;

/** Stand-in for Minecraft's NoiseSettings: the generated height range and the noise cell size. */
public record class_5309(int comp_173, int comp_174, int sizeHorizontal, int sizeVertical) {
    /** The cell height in blocks. */
    public int method_39545() {
        return sizeVertical * 4;
    }
}
