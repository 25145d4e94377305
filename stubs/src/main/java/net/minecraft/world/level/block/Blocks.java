// Stand-in for the game, which no registry here serves: the blocks that the mod, its example and its tests use.
package net.minecraft.world.level.block;

import net.minecraft.world.item.Items;

public final class Blocks {
    public static final Block AIR = new Block("air", false);
    public static final Block STONE = new Block("stone", true);
    public static final Block DIRT = new Block("dirt", true);
    public static final Block FARMLAND = new Block("farmland", true);
    public static final Block CHEST = new ChestBlock("chest");
    public static final CropBlock WHEAT = new CropBlock("wheat", 7, () -> Items.WHEAT_SEEDS, () -> Items.WHEAT);
    public static final CropBlock BEETROOTS = new CropBlock("beetroots", 3, () -> Items.BEETROOT_SEEDS, () -> Items.BEETROOT);
    public static final CropBlock CARROTS = new CropBlock("carrots", 7, () -> Items.CARROT, () -> Items.CARROT);
    public static final CropBlock POTATOES = new CropBlock("potatoes", 7, () -> Items.POTATO, () -> Items.POTATO);

    private Blocks() {}
}
