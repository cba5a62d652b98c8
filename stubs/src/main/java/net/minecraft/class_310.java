package net.minecraft;

/** Stand-in for Minecraft's Minecraft (the client): only what Farfield and the host call. */
public class class_310 {
    private static class_310 instance;

    public volatile class_638 field_1687;
    public volatile class_437 field_1755;
    public final class_315 field_1690 = new class_315();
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
