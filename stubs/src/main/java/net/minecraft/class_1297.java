package net.minecraft;

/** Stand-in for Minecraft's Entity: only what Farfield and the host call. */
public abstract class class_1297 {
    protected double x;
    protected double y;
    protected double z;
    protected float yaw;
    protected float pitch;

    public double method_23317() { return x; }
    public double method_23318() { return y; }
    public double method_23321() { return z; }

    /** The unit vector the entity looks along. */
    public class_243 method_5720() {
        double p = Math.toRadians(pitch);
        double w = Math.toRadians(-yaw);
        double c = Math.cos(p);
        return new class_243(Math.sin(w) * c, -Math.sin(p), Math.cos(w) * c);
    }

    /** Host side: moves and turns the entity. */
    public void moveTo(double x, double y, double z, float yaw, float pitch) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }
}
