// Stand-in for the game, which no registry here serves: an inventory of item slots.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

public interface Container {
    int getContainerSize();

    ItemStack getItem(int slot);

    void setItem(int slot, ItemStack stack);

    /** Splits up to count items off the slot and returns them. */
    ItemStack removeItem(int slot, int count);

    void setChanged();

    default boolean canPlaceItem(int slot, ItemStack stack) {
        return true;
    }

    default int getMaxStackSize() {
        return 99;
    }
}
