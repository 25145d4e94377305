// Stand-in for the game, which no registry here serves: a plain inventory of a fixed number of slots.
package net.minecraft.world;

import java.util.Arrays;
import java.util.stream.Collectors;
import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
    private final ItemStack[] items;

    public SimpleContainer(int size) {
        items = new ItemStack[size];
        Arrays.fill(items, ItemStack.EMPTY);
    }

    @Override
    public int getContainerSize() {
        return items.length;
    }

    @Override
    public ItemStack getItem(int slot) {
        return items[slot];
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items[slot] = stack;
    }

    @Override
    public ItemStack removeItem(int slot, int count) {
        ItemStack removed = items[slot].split(count);
        if (items[slot].isEmpty()) {
            items[slot] = ItemStack.EMPTY;
        }
        return removed;
    }

    @Override
    public void setChanged() {
    }

    /** The non-empty stacks, in slot order. */
    @Override
    public String toString() {
        return Arrays.stream(items).filter(stack -> !stack.isEmpty()).map(ItemStack::toString)
                .collect(Collectors.joining(", ", "[", "]"));
    }
}
