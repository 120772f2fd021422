// Stand-in for a player's network connection; the stand-in sends no packets.
package net.minecraft.network;

import net.minecraft.network.protocol.PacketFlow;

public class Connection {
    public Connection(PacketFlow receiving) {
    }
}
