package net.minecraft;

import java.util.IdentityHashMap;
import java.util.Map;

/** Stand-in for Minecraft's BlockColors: the tint (0xRRGGBB) of a block's tinted quads, by block. */
// Grass, short grass and sugar cane follow the biome's grass colour, oak leaves its foliage colour,
// water its water colour; with no level or position they take a fixed colour (or none). Spruce
// leaves have the game's fixed evergreen colour.
public class class_324 {
    /** A block's tint provider (the game's BlockColor). */
    @FunctionalInterface
    public interface Provider {
        int getColor(class_2680 state, class_1920 level, class_2338 pos, int tintIndex);
    }

    /** GrassColor.getDefaultColor(): the grass colour at temperature 0.5, downfall 1. */
    public static final int DEFAULT_GRASS = 0x64C165;
    /** FoliageColor.getDefaultColor() */
    public static final int DEFAULT_FOLIAGE = 0x48B518;
    /** FoliageColor.getEvergreenColor(): spruce leaves, the same in every biome. */
    public static final int EVERGREEN_FOLIAGE = 0x619961;

    private final Map<class_2248, Provider> providers = new IdentityHashMap<>();

    /** The game's block colours. */
    public static class_324 method_1689() {
        class_324 colors = new class_324();
        Provider grass = (state, level, pos, tint) ->
                level != null && pos != null ? class_1163.method_4962(level, pos) : DEFAULT_GRASS;
        colors.method_1690(grass, class_2246.field_10219, class_2246.field_10479);
        colors.method_1690((state, level, pos, tint) ->
                level != null && pos != null ? class_1163.method_4962(level, pos) : -1, class_2246.field_10424);
        colors.method_1690((state, level, pos, tint) ->
                level != null && pos != null ? class_1163.method_4966(level, pos) : DEFAULT_FOLIAGE, class_2246.field_10503);
        colors.method_1690((state, level, pos, tint) -> EVERGREEN_FOLIAGE, class_2246.field_9988);
        colors.method_1690((state, level, pos, tint) ->
                level != null && pos != null ? class_1163.method_4961(level, pos) : -1, class_2246.field_10382);
        return colors;
    }

    /** The tint of a state's quads with this tint index, -1 (white) for blocks without a provider. */
    public int method_1697(class_2680 state, class_1920 level, class_2338 pos, int tintIndex) {
        Provider provider;
        synchronized (providers) {
            provider = providers.get(state.method_26204());
        }
        return provider == null ? -1 : provider.getColor(state, level, pos, tintIndex);
    }

    /** Registers a provider for blocks. */
    public void method_1690(Provider provider, class_2248... blocks) {
        synchronized (providers) {
            for (class_2248 block : blocks) {
                providers.put(block, provider);
            }
        }
    }
}
