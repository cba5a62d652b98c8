package io.garremex.farfield.core.mesh;

/**
 * Face-visibility class of a palette entry, as used by {@link BinaryGreedyMesher}. AIR draws
 * nothing; OPAQUE, TRANSLUCENT and PARTIAL each follow their own culling rules in the mesher.
 */
@FunctionalInterface
public interface MaterialClassifier {
    int AIR = 0;
    int OPAQUE = 1;
    int TRANSLUCENT = 2;
    /** Partial cover: its faces are hidden only by opaque cells, and on +Y it hides opaque faces below it. */
    int PARTIAL = 3;

    /**
     * Should return one of the four constants. Any other value counts as visible when skipping
     * empty sections, but falls into none of the three drawn classes.
     */
    int classOf(int material);
}
