package net.neoforged.fml;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for FML's ModContainer: a loaded mod and the extension points it registered. */
public class ModContainer {
    private final String modId;
    private final Map<Class<?>, Object> extensions = new ConcurrentHashMap<>();

    public ModContainer(String modId) {
        this.modId = modId;
    }

    public String getModId() {
        return modId;
    }

    public <T> void registerExtensionPoint(Class<T> point, T extension) {
        extensions.put(point, extension);
    }

    /** The extension registered for the point, or null. */
    public <T> T getExtensionPoint(Class<T> point) {
        return point.cast(extensions.get(point));
    }
}
