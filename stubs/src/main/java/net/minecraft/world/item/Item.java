// Stand-in for the game, which no registry here serves: a kind of item.
package net.minecraft.world.item;

public class Item {
    private final String name;

    public Item(String name) {
        this.name = name;
    }

    /**
     * Every item stacks to 64 here; the game's limit varies by item.
     */
    public int getMaxStackSize() {
        return 64;
    }

    @Override
    public String toString() {
        return name;
    }
}
