package net.minecraft;

import com.mojang.authlib.GameProfile;

/** Stand-in for Minecraft's Player: only what Farfield and the host call. */
public abstract class class_1657 extends class_1297 {
    private final GameProfile profile;

    protected class_1657(GameProfile profile) {
        this.profile = profile;
    }

    public GameProfile method_7334() { return profile; }
}
