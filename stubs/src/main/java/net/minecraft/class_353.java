package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Minecraft's OptionsList: only what Farfield and the host call. */
public class class_353 {
    private final List<class_7172<?>> options = new ArrayList<>();

    public void method_20406(class_7172<?> option) { options.add(option); }

    /** Host side: the options in their order. */
    public List<class_7172<?>> entries() { return options; }
}
