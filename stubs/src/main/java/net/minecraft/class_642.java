package net.minecraft;

/** Stand-in for Minecraft's ServerData: only what Farfield and the host call. */
public class class_642 {
    public String field_3752;
    public String field_3761;

    public class_642(String name, String ip) {
        field_3752 = name;
        field_3761 = ip;
    }
}
