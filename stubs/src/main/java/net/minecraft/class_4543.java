package net.minecraft;

/** Stand-in for Minecraft's BiomeManager: only what Farfield and the host call. */
public class class_4543 {
    private final long biomeZoomSeed;

    public class_4543(long biomeZoomSeed) {
        this.biomeZoomSeed = biomeZoomSeed;
    }

    /** The hashed seed a client is sent in place of the world seed (the first 8 bytes of its SHA-256). */
    public static long method_27984(long seed) {
        try {
            byte[] hash = java.security.MessageDigest.getInstance("SHA-256")
                    .digest(java.nio.ByteBuffer.allocate(8).order(java.nio.ByteOrder.LITTLE_ENDIAN).putLong(seed).array());
            return java.nio.ByteBuffer.wrap(hash).order(java.nio.ByteOrder.LITTLE_ENDIAN).getLong();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
