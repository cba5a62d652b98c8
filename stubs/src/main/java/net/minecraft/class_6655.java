package net.minecraft;

import java.util.List;

/** Stand-in for Minecraft's BlockColumnConfiguration: the layers of a column, bottom first. */
public record class_6655(List<class_6656> comp_143) implements class_3037 {
    /** Layer: how many blocks tall, and of what. */
    public record class_6656(class_6017 comp_147, class_4651 comp_148) {
    }
}
