// Stand-in for Carpet's player interface: a player's action pack.
package carpet.fakes;

import carpet.helpers.EntityPlayerActionPack;

public interface ServerPlayerInterface {
    EntityPlayerActionPack getActionPack();
}
