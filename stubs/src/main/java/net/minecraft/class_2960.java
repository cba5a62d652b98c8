package net.minecraft;

/** Stand-in for Minecraft's ResourceLocation (Identifier): only what Farfield and the host call. */
public final class class_2960 {
    private final String namespace;
    private final String path;

    public class_2960(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    /** Parses "ns:path"; a bare path takes the "minecraft" namespace. */
    public static class_2960 parse(String id) {
        int colon = id.indexOf(':');
        return colon < 0 ? new class_2960("minecraft", id) : new class_2960(id.substring(0, colon), id.substring(colon + 1));
    }

    /** Parses "ns:path", or null when it is no valid id. */
    public static class_2960 method_12829(String id) {
        class_2960 parsed = parse(id);
        return parsed.namespace.matches("[a-z0-9_.-]+") && parsed.path.matches("[a-z0-9/._-]+") ? parsed : null;
    }

    public String method_12836() { return namespace; }
    public String method_12832() { return path; }

    @Override public boolean equals(Object o) {
        return o instanceof class_2960 r && r.namespace.equals(namespace) && r.path.equals(path);
    }
    @Override public int hashCode() { return namespace.hashCode() * 31 + path.hashCode(); }
    @Override public String toString() { return namespace + ":" + path; }
}
