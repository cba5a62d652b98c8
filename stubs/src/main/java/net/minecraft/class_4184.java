package net.minecraft;

import org.joml.Vector3f;

/** Stand-in for Minecraft's Camera: placed at the player's eyes, looking where the player looks. */
public class class_4184 {
    private class_243 position = new class_243(0, 0, 0);
    private final Vector3f look = new Vector3f(0, 0, 1);
    private float yaw;
    private float pitch;

    /** Host side: follows the entity, as the game does each frame. */
    public void setup(class_1297 entity) {
        position = new class_243(entity.method_23317(), entity.method_23318() + 1.62, entity.method_23321());
        yaw = entity.yaw;
        pitch = entity.pitch;
        class_243 v = entity.method_5720();
        look.set((float) v.field_1352, (float) v.field_1351, (float) v.field_1350);
    }

    public class_243 method_19326() { return position; }

    public Vector3f method_19335() { return look; }

    public class_2338 method_19328() {
        return new class_2338((int) Math.floor(position.field_1352), (int) Math.floor(position.field_1351), (int) Math.floor(position.field_1350));
    }

    public float method_19330() { return yaw; }

    public float method_19329() { return pitch; }
}
