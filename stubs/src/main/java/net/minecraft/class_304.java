package net.minecraft;

/** Stand-in for Minecraft's KeyMapping: only what Farfield and the host call. */
public class class_304 {
    private final String name;
    private final int key;
    private int clicks;

    public class_304(String name, int key, String category) {
        this.name = name;
        this.key = key;
    }

    public String method_1431() { return name; }

    /** Takes one press counted since the last call, if any. */
    public synchronized boolean method_1436() {
        if (clicks == 0) {
            return false;
        }
        clicks--;
        return true;
    }

    /** Host side: the key was pressed. */
    public synchronized void press() { clicks++; }
}
