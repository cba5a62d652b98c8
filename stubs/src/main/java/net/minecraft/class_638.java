package net.minecraft;

/** Stand-in for Minecraft's ClientLevel: only what Farfield and the host call. */
public class class_638 extends class_1937 {
    private final class_4543 biomes;
    private final class_631 chunks = new class_631();

    public class_638(class_5321<class_1937> dimension, class_2874 type, long biomeZoomSeed) {
        super(dimension, type);
        biomes = new class_4543(biomeZoomSeed);
    }

    public class_4543 method_22385() { return biomes; }

    /** The registries the server shares with the client. */
    public class_5455 method_30349() { return class_5455.BUILTIN; }

    /** Whether no light updates wait to be applied; the host lights chunks before it sends them. */
    public boolean method_38743() { return true; }

    @Override
    public class_631 method_8398() { return chunks; }

    /** Host side: the level's clock follows the server's. */
    public void setTime(long time) { gameTime = time; }
}
