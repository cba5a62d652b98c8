package net.minecraft;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for Minecraft's ClientChunkCache: only what Farfield and the host call. */
public class class_631 extends class_2802 {
    private final Map<Long, class_2818> loaded = new ConcurrentHashMap<>();

    @Override
    public class_2818 method_21730(int x, int z) {
        return loaded.get(class_1923.method_8331(x, z));
    }

    /** Host side: the loaded chunks. */
    public Collection<class_2818> loaded() { return loaded.values(); }

    /** Host side: records a received chunk. */
    public void add(class_2818 chunk) { loaded.put(chunk.method_12004().method_8324(), chunk); }

    /** Host side: forgets a chunk. */
    public class_2818 remove(int x, int z) { return loaded.remove(class_1923.method_8331(x, z)); }
}
