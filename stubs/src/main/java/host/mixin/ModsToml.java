// Stand-in host part: reads a NeoForge mod's META-INF/neoforge.mods.toml as FML does, for the
// fields the host needs (the mod id and the mixin configs).
package host.mixin;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The mod id of the first [[mods]] table and the config of each [[mixins]] table. */
public record ModsToml(String modId, List<String> mixinConfigs) {
    private static final Pattern ENTRY = Pattern.compile("^\\s*(\\w+)\\s*=\\s*\"([^\"]*)\"");

    public static ModsToml read(URL url) throws IOException {
        if (url == null) {
            throw new IOException("META-INF/neoforge.mods.toml not found in the mod jar");
        }
        String text;
        try (InputStream in = url.openStream()) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String table = "";
        String modId = null;
        List<String> configs = new ArrayList<>();
        for (String line : text.split("\n")) {
            String trimmed = line.trim();
            if (trimmed.startsWith("[")) {
                table = trimmed;
                continue;
            }
            Matcher m = ENTRY.matcher(line);
            if (!m.find()) {
                continue;
            }
            if (table.equals("[[mods]]") && m.group(1).equals("modId") && modId == null) {
                modId = m.group(2);
            } else if (table.equals("[[mixins]]") && m.group(1).equals("config")) {
                configs.add(m.group(2));
            }
        }
        if (modId == null) {
            throw new IOException("neoforge.mods.toml names no mod");
        }
        return new ModsToml(modId, List.copyOf(configs));
    }
}
