// Stand-in for the game, which no registry here serves: a chest's 27 slots.
package net.minecraft.world.level.block.entity;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

/**
 * Holds a chest's slots in a SimpleContainer and passes every Container call through to it.
 */
public class ChestBlockEntity extends BlockEntity implements Container {
    private final SimpleContainer items = new SimpleContainer(27);

    @Override
    public int getContainerSize() {
        return items.getContainerSize();
    }

    @Override
    public ItemStack getItem(int slot) {
        return items.getItem(slot);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items.setItem(slot, stack);
    }

    @Override
    public ItemStack removeItem(int slot, int count) {
        return items.removeItem(slot, count);
    }

    /**
     * Empty here, unlike the game, where it flags the chunk for saving.
     */
    @Override
    public void setChanged() {
    }

    @Override
    public String toString() {
        return items.toString();
    }
}
