package net.minecraft;

/** Stand-in for Minecraft's BufferUploader: the game's record of the bound vertex buffer, forgotten here. */
public final class class_286 {
    private class_286() {
    }

    /** Forgets the last bound buffer, after someone else bound their own. */
    public static void method_43436() {
    }
}
