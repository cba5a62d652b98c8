package net.minecraft;

/** Stand-in for Minecraft's Screen: only what Farfield and the host call. */
public class class_437 {
    protected final class_2561 field_22785;
    protected class_310 field_22787;
    public int field_22789;
    public int field_22790;

    protected class_437(class_2561 title) {
        field_22785 = title;
    }

    public class_2561 method_25440() { return field_22785; }

    /** Sets the screen up for the client and size, then builds its widgets. */
    public final void method_25423(class_310 minecraft, int width, int height) {
        field_22787 = minecraft;
        field_22789 = width;
        field_22790 = height;
        method_25426();
    }

    protected void method_25426() {
    }

    /** The screen was replaced. */
    public void method_25432() {
    }

    /** Escape: closes the screen. */
    public void method_25419() {
        field_22787.method_1507(null);
    }
}
