package net.minecraft;

import java.util.List;

/** Stand-in for Minecraft's BakedModel: a block state's quads, by the face that culls them, and its particle sprite. */
public interface class_1087 {
    /**
     * The quads culled with {@code side}; {@code side} null gives the quads no neighbour hides.
     * {@code random} picks among variants (the host's models have one).
     */
    List<class_777> method_4707(class_2680 state, class_2350 side, class_5819 random);

    /** The sprite of the block's break particles, also its look where it has no quads. */
    class_1058 method_4711();
}
