package net.minecraft;

// The climate functions feed the biome source; comp_486 is the terrain shape before its 3D
// roughness (its surface is where it crosses 0.390625), comp_487 the final density (solid above 0).
/** Stand-in for Minecraft's NoiseRouter: the density functions of a noise generator. */
public record class_6953(
        class_6910 temperature,
        class_6910 vegetation,
        class_6910 continents,
        class_6910 erosion,
        class_6910 depth,
        class_6910 ridges,
        class_6910 comp_486,
        class_6910 comp_487) {

    /** Host side: every function mapped by the visitor. */
    public class_6953 mapAll(class_6910.class_6915 visitor) {
        return new class_6953(
                temperature.method_40469(visitor),
                vegetation.method_40469(visitor),
                continents.method_40469(visitor),
                erosion.method_40469(visitor),
                depth.method_40469(visitor),
                ridges.method_40469(visitor),
                comp_486.method_40469(visitor),
                comp_487.method_40469(visitor));
    }
}
