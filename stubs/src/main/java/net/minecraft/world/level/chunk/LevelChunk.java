package net.minecraft.world.level.chunk;

import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_1959;
import net.minecraft.class_2818;
import net.minecraft.class_6880;

/** Stand-in for Minecraft's LevelChunk under its Mojang name, as NeoForge code names it: the same object as class_2818. */
public class LevelChunk extends class_2818 {
    public LevelChunk(class_1937 level, class_1923 pos, class_6880<class_1959> biome) {
        super(level, pos, biome);
    }

    /** The chunk as a client level receives it from the server. */
    public LevelChunk(class_1937 level, class_2818 source) {
        super(level, source);
    }
}
