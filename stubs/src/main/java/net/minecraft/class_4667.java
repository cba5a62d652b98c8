package net.minecraft;

/** Stand-in for Minecraft's OptionsSubScreen: only what Farfield and the host call. */
public abstract class class_4667 extends class_437 {
    protected final class_437 field_21335;
    protected final class_315 field_21336;
    protected class_353 field_51824;

    protected class_4667(class_437 lastScreen, class_315 options, class_2561 title) {
        super(title);
        field_21335 = lastScreen;
        field_21336 = options;
    }

    @Override
    protected void method_25426() {
        field_51824 = new class_353();
        method_60325();
    }

    protected abstract void method_60325();

    /** The screen's options list, as built. */
    public class_353 options() { return field_51824; }

    @Override
    public void method_25432() {
        field_21336.method_1640();
    }

    @Override
    public void method_25419() {
        field_22787.method_1507(field_21335);
    }
}
