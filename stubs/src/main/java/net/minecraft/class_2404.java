package net.minecraft;

/** Stand-in for Minecraft's LiquidBlock (FluidBlock): only what Farfield and the host call. */
public class class_2404 extends class_2248 {
    public class_2404() {
        super(Shape.FLUID, false, class_2741.field_12538);
    }

    @Override
    protected class_3610 fluid(class_2680 state) {
        return new class_3610(state);
    }
}
