package net.minecraft;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** Stand-in for Minecraft's Language: en_us strings from every assets/<mod>/lang/en_us.json the class loader sees. */
public final class class_2477 {
    private static final class_2477 INSTANCE = new class_2477();
    private final Map<String, String> strings = new HashMap<>();

    private class_2477() {
        try {
            var urls = Thread.currentThread().getContextClassLoader().getResources("assets/farfield/lang/en_us.json");
            while (urls.hasMoreElements()) {
                try (InputStream in = urls.nextElement().openStream()) {
                    JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                    json.entrySet().forEach(e -> strings.put(e.getKey(), e.getValue().getAsString()));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the language files", e);
        }
    }

    public static class_2477 method_10517() {
        return INSTANCE;
    }

    public String method_48307(String key) {
        return strings.getOrDefault(key, key);
    }
}
