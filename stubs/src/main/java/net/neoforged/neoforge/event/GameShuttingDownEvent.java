package net.neoforged.neoforge.event;

import net.neoforged.bus.api.Event;

/** Stand-in for NeoForge's GameShuttingDownEvent: the game is exiting. */
public class GameShuttingDownEvent extends Event {
}
