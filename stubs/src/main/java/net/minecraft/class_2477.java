package net.minecraft;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for Minecraft's Language: the en_us strings of the namespaces the host loads. */
public final class class_2477 {
    /**
     * Starts with no strings, so each key translates to itself until load runs; the game's default
     * instance already holds its English strings.
     */
    private static volatile class_2477 instance = new class_2477(List.of());
    private final Map<String, String> strings = new HashMap<>();

    private class_2477(Collection<String> namespaces) {
        for (String namespace : namespaces) {
            try (InputStream in = class_2477.class.getClassLoader().getResourceAsStream("assets/" + namespace + "/lang/en_us.json")) {
                if (in != null) {
                    JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                    json.entrySet().forEach(e -> strings.put(e.getKey(), e.getValue().getAsString()));
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /** Host side: loads the language files of the game and the mods, as the resource reload does. */
    public static void load(Collection<String> namespaces) {
        instance = new class_2477(namespaces);
    }

    public static class_2477 method_10517() {
        return instance;
    }

    public String method_48307(String key) {
        return strings.getOrDefault(key, key);
    }
}
