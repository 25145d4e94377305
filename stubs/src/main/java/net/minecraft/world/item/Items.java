// Stand-in for the game, which no registry here serves: the items that the mod, its example and its tests use.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Blocks;

public final class Items {
    public static final Item AIR = new Item("air");
    public static final Item STICK = new Item("stick");
    public static final Item WHEAT = new Item("wheat");
    public static final Item BEETROOT = new Item("beetroot");
    public static final Item WHEAT_SEEDS = new BlockItem("wheat_seeds", Blocks.WHEAT);
    public static final Item BEETROOT_SEEDS = new BlockItem("beetroot_seeds", Blocks.BEETROOTS);
    public static final Item CARROT = new BlockItem("carrot", Blocks.CARROTS);
    public static final Item POTATO = new BlockItem("potato", Blocks.POTATOES);

    private Items() {}
}
