/*
 * Maps a material id to one of six class constants through its only abstract method, classOf. The
 * other queries default to no fluid, no plant, the material as its own fluid and no shape boxes,
 * so an implementation overrides only what it uses.
 */
package io.garremex.farfield.core.mesh;

/**
 * 材質をクラスに分類する。面の可視性判定はこれに委譲する。
 */
@FunctionalInterface
public interface MaterialClassifier {

    /**
     * SurfaceBiomes counts a block as matter whenever its class is anything but this value.
     */
    int AIR = 0;
    /** 不透明材質 */
    int OPAQUE = 1;
    /** 透過材質 */
    int TRANSLUCENT = 2;
    /** 部分的な材質 */
    int PARTIAL = 3;
    /** 形状を持つ材質（{@link ShapeBoxes} の箱で表す） */
    int SHAPED = 4;
    /** 植物 */
    int PLANT = 5;

    int classOf(int material);

    default boolean isFluid(int material) {
        return false;
    }

    /**
     * 植物を伴う材質か。既定では false。
     */
    default boolean hasPlant(int material) {
        return false;
    }

    /**
     * 材質に対応する液体材質。既定では恒等。
     */
    default int fluidOf(int material) {
        return material;
    }

    /**
     * 材質の形状を表す {@link ShapeBoxes} のエンコード済み箱の数。既定では 0。
     */
    default int boxCount(int material) {
        return 0;
    }

    default int box(int material, int index) {
        return 0;
    }
}
