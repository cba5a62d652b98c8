package net.minecraft;

/** Stand-in for Minecraft's ClientPacketListener (the connection to a server): only what Farfield and the host call. */
public class class_634 {
}
