// Stand-in for a living entity: the item it is using counts down each tick.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    /** Ticks an item takes to use in the stand-in, as long as eating. */
    private static final int USE_DURATION = 32;
    private int useItemRemaining;
    private InteractionHand usedHand = InteractionHand.MAIN_HAND;

    protected LivingEntity(Level level, UUID uuid) {
        super(level, uuid);
    }

    public void startUsingItem(InteractionHand hand) {
        usedHand = hand;
        useItemRemaining = USE_DURATION;
    }

    public boolean isUsingItem() { return useItemRemaining > 0; }

    public int getUseItemRemainingTicks() { return useItemRemaining; }

    public InteractionHand getUsedItemHand() { return usedHand; }

    @Override
    public void tick() {
        if (useItemRemaining > 0) useItemRemaining--;
    }
}
