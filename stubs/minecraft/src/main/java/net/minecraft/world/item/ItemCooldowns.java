// Stand-in for a player's item cooldowns: each group cools down from its start to its end tick.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.resources.Identifier;

public class ItemCooldowns {
    private final Map<Identifier, CooldownInstance> cooldowns = new HashMap<>();
    private int tickCount;

    public void addCooldown(Identifier group, int ticks) {
        cooldowns.put(group, new CooldownInstance(tickCount, tickCount + ticks));
    }

    public void tick() {
        tickCount++;
        cooldowns.values().removeIf(cooldown -> cooldown.endTime() <= tickCount);
    }

    /** Each group with the ticks it has left. */
    @Override
    public String toString() {
        return cooldowns.entrySet().stream().map(entry -> entry.getKey() + "=" + (entry.getValue().endTime() - tickCount))
            .sorted().collect(Collectors.joining(",", "{", "}"));
    }

    record CooldownInstance(int startTime, int endTime) {
    }
}
