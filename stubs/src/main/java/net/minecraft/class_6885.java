package net.minecraft;

import java.util.Iterator;
import java.util.List;

/** Stand-in for Minecraft's HolderSet: a fixed list of holders. */
public final class class_6885<T> implements Iterable<class_6880<T>> {
    private final List<class_6880<T>> holders;

    private class_6885(List<class_6880<T>> holders) {
        this.holders = holders;
    }

    /** Host side: a set of these holders, in this order. */
    @SafeVarargs
    public static <T> class_6885<T> of(class_6880<T>... holders) {
        return new class_6885<>(List.of(holders));
    }

    /** Host side: a set of these holders, in this order. */
    public static <T> class_6885<T> of(List<? extends class_6880<T>> holders) {
        return new class_6885<>(List.copyOf(holders));
    }

    /** The number of holders. */
    public int method_40247() {
        return holders.size();
    }

    /** Whether the set holds this holder. */
    public boolean method_40241(class_6880<T> holder) {
        return holders.contains(holder);
    }

    /** The holder at an index. */
    public class_6880<T> method_40240(int index) {
        return holders.get(index);
    }

    @Override
    public Iterator<class_6880<T>> iterator() {
        return holders.iterator();
    }

    @Override
    public String toString() {
        return "HolderSet" + holders;
    }
}
