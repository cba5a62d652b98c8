package net.minecraft;

/** Stand-in for Minecraft's Minecraft (the client): only what Farfield and the host call. */
public class class_310 {
    public static final boolean field_1703 = System.getProperty("os.name", "").startsWith("Mac");
    private static class_310 instance;

    public volatile class_638 field_1687;
    public volatile class_437 field_1755;
    public final class_315 field_1690 = new class_315();
    /** The level renderer and game renderer; the host sets them up with the window. */
    public class_761 field_1769;
    public class_757 field_1773;
    private class_1041 window;
    private final class_324 blockColors = class_324.method_1689();
    private final class_1092 models = new class_1092();
    private final class_776 blockRenderer = new class_776(models);
    private volatile boolean singleplayer;
    private volatile class_634 connection;
    private volatile class_642 server;

    public class_310() {
        instance = this;
    }

    public static class_310 method_1551() { return instance; }

    /** Replaces the open screen: the old one is told it was removed, the new one is set up. */
    public void method_1507(class_437 screen) {
        class_437 old = field_1755;
        if (old != null) {
            old.method_25432();
        }
        field_1755 = screen;
        if (screen != null) {
            screen.method_25423(this, 854, 480);
        }
    }

    public boolean method_1496() { return singleplayer; }

    public class_1041 method_22683() { return window; }

    /** Host side: the game window, once it is open. */
    public void setWindow(class_1041 window) { this.window = window; }

    public class_324 method_1505() { return blockColors; }

    public class_1092 method_1554() { return models; }

    public class_776 method_1541() { return blockRenderer; }

    public class_634 method_1562() { return connection; }

    public class_642 method_1558() { return server; }

    /** Host side: joins a world, on the integrated server (null server data) or a remote one. */
    public void connect(boolean singleplayer, class_642 server) {
        this.singleplayer = singleplayer;
        this.server = server;
        this.connection = new class_634();
    }

    /** Host side: leaves the world. */
    public void disconnect() {
        field_1687 = null;
        connection = null;
        server = null;
        singleplayer = false;
    }
}
