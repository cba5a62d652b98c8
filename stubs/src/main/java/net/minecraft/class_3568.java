package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for Minecraft's LevelLightEngine: only what Farfield and the host call. */
public final class class_3568 {
    private final Map<class_4076, class_2804> sky = new ConcurrentHashMap<>();
    private final Map<class_4076, class_2804> block = new ConcurrentHashMap<>();

    public class_3562 method_15562(class_1944 layer) {
        Map<class_4076, class_2804> layers = layer == class_1944.field_9284 ? sky : block;
        return layers::get;
    }

    /** Host side: sets a section's light layer. */
    public void set(class_1944 layer, class_4076 pos, class_2804 data) {
        (layer == class_1944.field_9284 ? sky : block).put(pos, data);
    }

    /** Host side: drops the layers of an unloaded chunk. */
    public void remove(class_4076 pos) {
        sky.remove(pos);
        block.remove(pos);
    }
}
