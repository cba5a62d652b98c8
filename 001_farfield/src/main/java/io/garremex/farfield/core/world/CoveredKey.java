/*
 * Packs a quarter count, a plant and a ground into one prefixed string key and parses it back.
 */
package io.garremex.farfield.core.world;

public record CoveredKey(int quarters, String plant, String ground) {

    public static final String PREFIX = "farfield:covered|";
    public static final int MAX_QUARTERS = 4;

    public String key() {
        return PREFIX + quarters + "|" + plant + "|" + ground;
    }

    public static boolean isCovered(String key) {
        return key.startsWith(PREFIX);
    }

    public static CoveredKey parse(String key) {
        if (!isCovered(key)) {
            return null;
        }
        // Returns null unless the prefix and both separators are present and quarters is an
        // integer; ground takes the rest, so PREFIX + "2|a|b|c" gives plant a and ground b|c.
        int a = key.indexOf('|', PREFIX.length());
        int b = a < 0 ? -1 : key.indexOf('|', a + 1);
        if (b < 0) {
            return null;
        }
        try {
            int quarters = Integer.parseInt(key.substring(PREFIX.length(), a));
            return new CoveredKey(quarters, key.substring(a + 1, b), key.substring(b + 1));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
