package net.minecraft;

/** Stand-in for Minecraft's RegistryAccess: the world-generation registries the host knows. */
public final class class_5455 {
    public static final class_5455 BUILTIN = new class_5455();

    private class_5455() {
    }

    /** The registry under the key; the host shares the biome registry with its clients. */
    @SuppressWarnings("unchecked")
    public <T> class_2378<T> method_30530(class_5321<? extends class_2378<? extends T>> key) {
        if ((Object) key == class_7924.field_41236) {
            return (class_2378<T>) class_7887.BIOME;
        }
        if ((Object) key == class_7924.field_41254) {
            return (class_2378<T>) class_7923.field_41175;
        }
        throw new IllegalStateException("Missing registry: " + key);
    }
}
