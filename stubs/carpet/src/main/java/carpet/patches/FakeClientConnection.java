// Stand-in for Carpet's connection of a fake player, which has no client.
package carpet.patches;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;

public class FakeClientConnection extends Connection {
    public FakeClientConnection(PacketFlow flow) {
        super(flow);
    }
}
