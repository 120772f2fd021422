// Stand-in for Carpet's action pack: the actions a fake player repeats, and its sneaking and sprinting.
package carpet.helpers;

import java.util.EnumMap;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.Blocks;

public class EntityPlayerActionPack {
    private final ServerPlayer player;
    private final Map<ActionType, Action> actions = new EnumMap<>(ActionType.class);
    /** The block the last attack hit. */
    private BlockPos currentBlock;
    private boolean sneaking;
    private boolean sprinting;

    public EntityPlayerActionPack(ServerPlayer player) {
        this.player = player;
    }

    public EntityPlayerActionPack start(ActionType type, Action action) {
        actions.put(type, action);
        return this;
    }

    public EntityPlayerActionPack stopAll() {
        actions.clear();
        setSneaking(false);
        setSprinting(false);
        return this;
    }

    public EntityPlayerActionPack setSneaking(boolean doSneak) {
        sneaking = doSneak;
        if (doSneak) sprinting = false;
        return this;
    }

    public EntityPlayerActionPack setSprinting(boolean doSprint) {
        sprinting = doSprint;
        if (doSprint) sneaking = false;
        return this;
    }

    public void onUpdate() {
        actions.entrySet().removeIf(entry -> entry.getValue().tick(this, entry.getKey()));
    }

    @Override
    public String toString() {
        return "actions=" + actions.entrySet().stream().map(entry -> entry.getKey().name().toLowerCase() + ":" + entry.getValue())
            .collect(Collectors.joining(",", "{", "}")) + (sneaking ? " sneaking" : "") + (sprinting ? " sprinting" : "");
    }

    public enum ActionType {
        /** Uses the main hand's item, which then cools down. */
        USE,
        /** Breaks the block under the player. */
        ATTACK,
        /** The stand-in has no movement: a jump changes nothing. */
        JUMP;

        void execute(EntityPlayerActionPack pack) {
            ServerPlayer player = pack.player;
            // Carpet uses the held item through the game mode; this stub only starts using it and
            // puts a fixed 40-tick ender pearl cooldown on it, whatever the item.
            if (this == USE && !player.isUsingItem()) {
                player.startUsingItem(InteractionHand.MAIN_HAND);
                player.getCooldowns().addCooldown(Identifier.withDefaultNamespace("ender_pearl"), 40);
            } else if (this == ATTACK) {
                // Carpet attacks the targeted entity or block and mines over ticks in survival;
                // this stub turns the block under the player's feet to air at once.
                pack.currentBlock = new BlockPos((int) Math.floor(player.getX()), (int) Math.floor(player.getY()) - 1, (int) Math.floor(player.getZ()));
                player.getServer().overworld().setBlock(pack.currentBlock, Blocks.AIR.defaultBlockState(), 3);
            }
        }
    }

    public static class Action {
        public final int limit;
        public final int interval;
        public final int offset;
        private int count;
        private int next;
        public final boolean isContinuous;

        private Action(int limit, int interval, int offset, boolean continuous) {
            this.limit = limit;
            this.interval = interval;
            this.offset = offset;
            this.isContinuous = continuous;
            next = interval + offset;
        }

        public static Action once() { return new Action(1, 1, 0, false); }

        public static Action continuous() { return new Action(-1, 1, 0, true); }

        public static Action interval(int interval) { return new Action(-1, interval, 0, false); }

        /** Says whether the action is done. */
        boolean tick(EntityPlayerActionPack pack, ActionType type) {
            if (--next > 0) return false;
            type.execute(pack);
            count++;
            next = interval;
            return limit >= 0 && count >= limit;
        }

        @Override
        public String toString() { return isContinuous ? "continuous" : limit == 1 ? "once" : "interval " + interval; }
    }
}
