package host;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;

import net.minecraft.class_1944;
import net.minecraft.class_1959;
import net.minecraft.class_2680;
import net.minecraft.class_2769;
import net.minecraft.class_2804;
import net.minecraft.class_2818;
import net.minecraft.class_2826;
import net.minecraft.class_3218;
import net.minecraft.class_4076;
import net.minecraft.class_6880;
import net.minecraft.class_7923;

/**
 * Stand-in host: saves chunks as the game does, in Anvil region files ({@code region/r.X.Z.mca}:
 * an 8 KiB header of offsets and timestamps, then zlib-compressed NBT in 4 KiB sectors).
 */
final class RegionWriter {
    private static final int DATA_VERSION = 3953;

    private RegionWriter() {
    }

    /** Writes the chunk into its region file under the dimension folder, replacing an older copy. */
    static synchronized void save(class_3218 level, Path dimensionDir, class_2818 chunk) throws IOException {
        int cx = chunk.method_12004().field_9181;
        int cz = chunk.method_12004().field_9180;
        byte[] payload = compress(chunkNbt(level, chunk));
        Path file = dimensionDir.resolve("region").resolve("r." + (cx >> 5) + "." + (cz >> 5) + ".mca");
        Files.createDirectories(file.getParent());
        try (RandomAccessFile region = new RandomAccessFile(file.toFile(), "rw")) {
            if (region.length() < 8192) {
                region.setLength(8192);
            }
            // Appended at the end in whole sectors; the header then points at the new copy.
            long sector = (region.length() + 4095) / 4096;
            int sectors = (payload.length + 5 + 4095) / 4096;
            region.seek(sector * 4096);
            region.writeInt(payload.length + 1);
            region.writeByte(2);
            region.write(payload);
            region.setLength((sector + sectors) * 4096);
            int index = (cx & 31) + (cz & 31) * 32;
            region.seek(index * 4L);
            region.writeInt((int) (sector << 8 | sectors));
            region.seek(4096 + index * 4L);
            region.writeInt((int) (System.currentTimeMillis() / 1000));
        }
    }

    private static byte[] compress(byte[] nbt) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(bytes)) {
            out.write(nbt);
        }
        return bytes.toByteArray();
    }

    private static byte[] chunkNbt(class_3218 level, class_2818 chunk) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(10);
        out.writeUTF("");
        tag(out, 3, "DataVersion").writeInt(DATA_VERSION);
        tag(out, 3, "xPos").writeInt(chunk.method_12004().field_9181);
        tag(out, 3, "zPos").writeInt(chunk.method_12004().field_9180);
        tag(out, 3, "yPos").writeInt(chunk.method_32891());
        tag(out, 8, "Status").writeUTF("minecraft:full");
        tag(out, 1, "isLightOn").writeByte(chunk.method_12038() ? 1 : 0);
        tag(out, 4, "LastUpdate").writeLong(level.method_8510());
        tag(out, 9, "sections").writeByte(10);
        class_2826[] sections = chunk.method_12006();
        out.writeInt(sections.length);
        for (int i = 0; i < sections.length; i++) {
            int y = chunk.method_32891() + i;
            class_4076 pos = class_4076.method_18676(chunk.method_12004().field_9181, y, chunk.method_12004().field_9180);
            tag(out, 1, "Y").writeByte(y);
            blockStates(out, sections[i]);
            biomes(out, sections[i]);
            light(out, "SkyLight", level.method_22336().method_15562(class_1944.field_9284).method_15544(pos));
            light(out, "BlockLight", level.method_22336().method_15562(class_1944.field_9282).method_15544(pos));
            out.writeByte(0);
        }
        out.writeByte(0);
        out.flush();
        return bytes.toByteArray();
    }

    private static void blockStates(DataOutputStream out, class_2826 section) throws IOException {
        List<class_2680> palette = new ArrayList<>();
        int[] indices = new int[4096];
        for (int i = 0; i < 4096; i++) {
            class_2680 state = section.method_12254(i & 15, i >> 8, (i >> 4) & 15);
            int p = palette.indexOf(state);
            if (p < 0) {
                p = palette.size();
                palette.add(state);
            }
            indices[i] = p;
        }
        tag(out, 10, "block_states");
        tag(out, 9, "palette").writeByte(10);
        out.writeInt(palette.size());
        for (class_2680 state : palette) {
            tag(out, 8, "Name").writeUTF(class_7923.field_41175.method_10221(state.method_26204()).toString());
            if (!state.method_28501().isEmpty()) {
                tag(out, 10, "Properties");
                for (class_2769<?> p : state.method_28501()) {
                    tag(out, 8, p.method_11899()).writeUTF(value(state, p));
                }
                out.writeByte(0);
            }
            out.writeByte(0);
        }
        if (palette.size() > 1) {
            packed(out, indices, Math.max(4, bits(palette.size())));
        }
        out.writeByte(0);
    }

    private static <T extends Comparable<T>> String value(class_2680 state, class_2769<T> property) {
        return property.method_11901(state.method_11654(property));
    }

    private static void biomes(DataOutputStream out, class_2826 section) throws IOException {
        List<class_6880<class_1959>> palette = new ArrayList<>();
        int[] indices = new int[64];
        for (int i = 0; i < 64; i++) {
            class_6880<class_1959> biome = section.method_38294().method_12321(i & 3, i >> 4, (i >> 2) & 3);
            int p = palette.indexOf(biome);
            if (p < 0) {
                p = palette.size();
                palette.add(biome);
            }
            indices[i] = p;
        }
        tag(out, 10, "biomes");
        tag(out, 9, "palette").writeByte(8);
        out.writeInt(palette.size());
        for (class_6880<class_1959> biome : palette) {
            out.writeUTF(biome.method_40230().map(k -> k.method_29177().toString()).orElse("minecraft:plains"));
        }
        if (palette.size() > 1) {
            packed(out, indices, bits(palette.size()));
        }
        out.writeByte(0);
    }

    private static void light(DataOutputStream out, String name, class_2804 layer) throws IOException {
        if (layer != null) {
            tag(out, 7, name).writeInt(2048);
            out.write(layer.method_12137());
        }
    }

    /** Indices packed into longs, as many whole indices a long as fit. */
    private static void packed(DataOutputStream out, int[] indices, int bits) throws IOException {
        int perLong = 64 / bits;
        int longs = (indices.length + perLong - 1) / perLong;
        tag(out, 12, "data").writeInt(longs);
        for (int l = 0; l < longs; l++) {
            long word = 0;
            for (int j = 0; j < perLong && l * perLong + j < indices.length; j++) {
                word |= (long) indices[l * perLong + j] << (j * bits);
            }
            out.writeLong(word);
        }
    }

    private static int bits(int size) {
        return 32 - Integer.numberOfLeadingZeros(size - 1);
    }

    private static DataOutputStream tag(DataOutputStream out, int type, String name) throws IOException {
        out.writeByte(type);
        out.writeUTF(name);
        return out;
    }
}
