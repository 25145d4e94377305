// Stand-in for the game, which no registry here serves: a player, with what it holds and the messages it was sent.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Player extends Entity {
    private final ItemStack[] hands = {ItemStack.EMPTY, ItemStack.EMPTY};
    private final List<Component> receivedMessages = new ArrayList<>();
    private boolean shiftKeyDown;

    public Player(Level level) {
        super(level);
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return hands[hand.ordinal()];
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        hands[hand.ordinal()] = stack;
    }

    public void sendSystemMessage(Component message) {
        receivedMessages.add(message);
    }

    /**
     * The game's Player has no such getter; it exposes what sendSystemMessage recorded here.
     */
    public List<Component> getReceivedMessages() {
        return receivedMessages;
    }
}
