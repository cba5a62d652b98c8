package net.minecraft;

import com.mojang.authlib.GameProfile;

/** Stand-in for Minecraft's ServerPlayer (ServerPlayerEntity): only what Farfield and the host call. */
public class class_3222 extends class_1657 {
    private volatile class_3218 level;

    public class_3222(class_3218 level, GameProfile profile) {
        super(profile);
        this.level = level;
    }

    public class_3218 method_51469() { return level; }

    /** Host side: changes dimension. */
    public void setLevel(class_3218 level) { this.level = level; }
}
