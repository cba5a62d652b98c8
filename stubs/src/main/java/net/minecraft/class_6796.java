package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Minecraft's PlacedFeature: a configured feature and the modifiers that decide where it goes. */
public record class_6796(class_6880<class_2975<?, ?>> comp_334, List<class_6797> comp_335) {
    public class_6796 {
        comp_335 = List.copyOf(comp_335);
    }

    /**
     * Host side: runs the modifiers from the origin and places the feature at every position they
     * give. Each position gets a random of its own, drawn in turn, so a position skipped because
     * it cannot reach the chunk being filled leaves the others unchanged.
     */
    public boolean place(class_3031.Target target, class_5819 random, class_2338 origin) {
        List<class_2338> positions = List.of(origin);
        for (class_6797 modifier : comp_335) {
            List<class_2338> next = new ArrayList<>();
            for (class_2338 p : positions) {
                modifier.positions(target, random, p).forEach(next::add);
            }
            positions = next;
        }
        boolean any = false;
        for (class_2338 p : positions) {
            class_5819 own = class_5819.method_43049(random.method_43055());
            if (target.near(p.method_10263(), p.method_10260())) {
                any |= comp_334.comp_349().place(target, own, p);
            }
        }
        return any;
    }
}
