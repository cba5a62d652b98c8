package net.minecraft;

/** Stand-in for Minecraft's BlockStateParser (BlockArgumentParser): only what Farfield and the host call. */
public final class class_2259 {
    private class_2259() {
    }

    /** A parsed block state. */
    public record class_7211(class_2680 comp_622) {
    }

    /** Parses "ns:block[prop=value,...]" against the block lookup. */
    public static class_7211 method_41957(class_7225<class_2248> blocks, String input, boolean allowNbt) {
        // allowNbt is ignored and no {...} tag is parsed; errors are IllegalArgumentException
        // where the game throws CommandSyntaxException.
        int open = input.indexOf('[');
        String id = open < 0 ? input : input.substring(0, open);
        class_2248 block = blocks.method_46746(class_5321.method_29179(class_7924.field_41254, class_2960.parse(id)))
                .map(class_6880::comp_349)
                .orElseThrow(() -> new IllegalArgumentException("Unknown block type '" + id + "'"));
        class_2680 state = block.method_9564();
        if (open >= 0) {
            if (!input.endsWith("]")) {
                throw new IllegalArgumentException("Expected end of properties: " + input);
            }
            String body = input.substring(open + 1, input.length() - 1);
            // A property named twice takes its last value; the game's parser rejects the
            // duplicate.
            for (String pair : body.isEmpty() ? new String[0] : body.split(",")) {
                String[] kv = pair.split("=", 2);
                state = with(state, kv[0], kv.length < 2 ? "" : kv[1]);
            }
        }
        return new class_7211(state);
    }

    private static class_2680 with(class_2680 state, String name, String value) {
        for (class_2769<?> p : state.method_28501()) {
            if (p.method_11899().equals(name)) {
                return set(state, p, value);
            }
        }
        throw new IllegalArgumentException("Unknown property '" + name + "'");
    }

    private static <T extends Comparable<T>> class_2680 set(class_2680 state, class_2769<T> property, String value) {
        return state.method_11657(property, property.method_11900(value)
                .orElseThrow(() -> new IllegalArgumentException("Invalid value '" + value + "' for " + property.method_11899())));
    }
}
