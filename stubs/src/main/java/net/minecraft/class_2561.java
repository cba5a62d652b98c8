package net.minecraft;

/** Stand-in for Minecraft's Component (Text): plain text only. */
public class class_2561 {
    private final String text;

    protected class_2561(String text) {
        this.text = text;
    }

    public static class_5250 method_43470(String text) {
        return new class_5250(text);
    }

    public static class_5250 method_43471(String key) {
        return new class_5250(class_2477.method_10517().method_48307(key));
    }

    public String getString() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
