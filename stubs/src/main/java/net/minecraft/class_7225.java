package net.minecraft;

import java.util.Optional;

/** Stand-in for Minecraft's HolderLookup (RegistryWrapper): only what Farfield and the host call. */
public interface class_7225<T> {
    Optional<class_6880.class_6883<T>> method_46746(class_5321<T> key);

    /** HolderLookup.RegistryLookup. */
    interface class_7226<T> extends class_7225<T> {
    }
}
