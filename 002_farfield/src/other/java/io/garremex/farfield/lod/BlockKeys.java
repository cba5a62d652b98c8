/*
 * Turns block states and biome holders into string keys and back, and classifies block states into
 * the packed material properties that MaterialTable stores. A block key is the registry name plus
 * the state's properties sorted by name, for example
 * "minecraft:oak_slab[type=bottom,waterlogged=false]". Keys are cached in both directions. Parsing
 * a key back into a state uses the game's block-state parser. resolve chooses mesh class, shape
 * and height from the state's shape at the origin of an empty block getter.
 */
package io.garremex.farfield.lod;

import io.garremex.farfield.core.world.MaterialTable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BlockKeys {
    /**
     * Forward and reverse caches, so each state's key is built only once.
     */
    private static final Map<BlockState, String> STATE_KEYS = new ConcurrentHashMap<>();
    private static final Map<String, BlockState> STATES_BY_KEY = new ConcurrentHashMap<>();

    private BlockKeys() {}

    public static String key(final BlockState state) {
        var key = STATE_KEYS.get(state);
        if (key == null) {
            key = buildKey(state);
            STATE_KEYS.put(state, key);
            // putIfAbsent keeps the first state recorded for a key, including one cached earlier
            // by state(String).
            STATES_BY_KEY.putIfAbsent(key, state);
        }
        return key;
    }

    private static String buildKey(final BlockState state) {
        final var sb = new StringBuilder(BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
        final List<Property<?>> properties = new ArrayList<>(state.getProperties());
        if (!properties.isEmpty()) {
            // Sorting by name makes the key independent of the order in which the block declares
            // its properties.
            properties.sort(Comparator.comparing(Property::getName));
            sb.append('[');
            for (int index = 0; index < properties.size(); index++) {
                if (index > 0) {
                    sb.append(',');
                }
                final var property = properties.get(index);
                sb.append(property.getName()).append('=').append(valueName(state, property));
            }
            sb.append(']');
        }
        return sb.toString();
    }

    /**
     * The type parameter ties the value to its property, so getName accepts it.
     */
    private static <T extends Comparable<T>> String valueName(final BlockState state, final Property<T> property) {
        return property.getName(state.getValue(property));
    }

    public static String key(final Holder<Biome> biome) {
        // Holders without a registry key all share the fallback key.
        return biome.unwrapKey().map(key -> key.location().toString()).orElse("farfield:unknown");
    }

    public static BlockState state(final String key) {
        var state = STATES_BY_KEY.get(key);
        if (state != null) {
            return state;
        }
        // A key that fails to parse yields null and is not cached; resolve(String) maps that null
        // to OPAQUE/FULL.
        try {
            state = BlockStateParser.parseForBlock(BuiltInRegistries.BLOCK.asLookup(), key, false).blockState();
        } catch (final Exception e) {
            return null;
        }
        STATES_BY_KEY.putIfAbsent(key, state);
        return state;
    }

    public static int resolve(final String key) {
        final var state = state(key);
        if (state == null) {
            return MaterialTable.pack(MaterialTable.OPAQUE, MaterialTable.FULL);
        }
        return resolve(state);
    }

    /**
     * Order matters: air, liquid blocks and leaves are decided before the shape is queried, so
     * leaves stay OPAQUE/FULL whatever their shape or occlusion.
     */
    static int resolve(final BlockState state) {
        if (state.isAir()) {
            return MaterialTable.pack(MaterialTable.AIR, MaterialTable.EMPTY);
        }
        final Block block = state.getBlock();
        if (block instanceof LiquidBlock) {
            return MaterialTable.pack(MaterialTable.TRANSLUCENT, MaterialTable.FULL);
        }
        if (block instanceof LeavesBlock) {
            return MaterialTable.pack(MaterialTable.OPAQUE, MaterialTable.FULL);
        }
        VoxelShape shape;
        // If the shape query throws for this getter and position, the state falls back to
        // OPAQUE/FULL.
        try {
            shape = state.getShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
        } catch (final RuntimeException e) {
            return MaterialTable.pack(MaterialTable.OPAQUE, MaterialTable.FULL);
        }
        if (Block.isShapeFullBlock(shape)) {
            // Full cubes that do not occlude become TRANSLUCENT.
            final var meshClass = state.canOcclude() ? MaterialTable.OPAQUE : MaterialTable.TRANSLUCENT;
            return MaterialTable.pack(meshClass, MaterialTable.FULL);
        }
        // A non-full block that holds fluid is treated as a full translucent block.
        if (!state.getFluidState().isEmpty()) {
            return MaterialTable.pack(MaterialTable.TRANSLUCENT, MaterialTable.FULL);
        }
        if (!shape.isEmpty()) {
            final var b = shape.bounds();
            // Bounds that span the whole X/Z footprint, within 0.01, count as covers. A cover that
            // starts at the floor and ends below 0.99 is PARTIAL with its own height, so a bottom
            // slab with maxY 0.5 gets 8. Any other full-footprint shape is an opaque cover of
            // height 16.
            if (b.minX <= 0.01 && b.maxX >= 0.99 && b.minZ <= 0.01 && b.maxZ >= 0.99) {
                final var partial = b.minY <= 0.01 && b.maxY < 0.99;
                final var meshClass = partial ? MaterialTable.PARTIAL : MaterialTable.OPAQUE;
                return MaterialTable.pack(meshClass, MaterialTable.COVER, partial ? heightSixteenths(state) : 16);
            }
        }
        // Everything else, including empty shapes and shapes narrower than the full footprint, is
        // AIR/SPARSE.
        return MaterialTable.pack(MaterialTable.AIR, MaterialTable.SPARSE);
    }

    public static int heightSixteenths(final BlockState state) {
        try {
            final var shape = state.getShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
            if (shape.isEmpty()) {
                return 16;
            }
            // Rounds the top to sixteenths and clamps the result to 1..16, so a maxY of 0.02 still
            // gives 1; empty shapes and shape errors give 16.
            return Math.max(1, Math.min(16, (int) Math.round(shape.bounds().maxY * 16)));
        } catch (final RuntimeException e) {
            return 16;
        }
    }

    /**
     * Returns the fluid's block in place of the state only for a non-full, non-liquid, non-leaves
     * block that holds fluid; every other state, and any shape error, returns the state itself.
     */
    public static BlockState lookOf(final BlockState state) {
        final var block = state.getBlock();
        if (state.getFluidState().isEmpty()
                || block instanceof LiquidBlock
                || block instanceof LeavesBlock) {
            return state;
        }
        try {
            if (Block.isShapeFullBlock(state.getShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO))) {
                return state;
            }
        } catch (final RuntimeException e) {
            return state;
        }
        return state.getFluidState().createLegacyBlock();
    }
}
