package net.minecraft;

import java.util.concurrent.atomic.AtomicReference;

/** Stand-in for Minecraft's SectionRenderDispatcher: a section's compiled state, for the level renderer's visible list. */
public class class_846 {
    /** RenderSection: one 16-block section of the level renderer's grid. */
    public static class class_851 {
        public final AtomicReference<class_849> field_4459 = new AtomicReference<>(class_849.field_4451);
        private final class_2338 origin;

        public class_851(class_2338 origin) {
            this.origin = origin;
        }

        public class_2338 method_3670() { return origin; }
    }

    /** CompiledSection: UNCOMPILED until the section is built, then compiled. */
    public static class class_849 {
        public static final class_849 field_4451 = new class_849();
        public static final class_849 COMPILED = new class_849();
    }
}
