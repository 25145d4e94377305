// Stand-in for the NeoForge loader, which no registry here serves: the event posted once the game's server has stopped.
package net.neoforged.neoforge.event.server;

import net.neoforged.bus.api.Event;

public class ServerStoppedEvent extends Event {
}
