// Stand-in for the game, which no registry here serves: a crop that grows through its ages on farmland.
package net.minecraft.world.level.block;

import java.util.List;
import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class CropBlock extends Block {
    private final int maxAge;
    private final Supplier<Item> seed;
    private final Supplier<Item> produce;

    public CropBlock(String name, int maxAge, Supplier<Item> seed, Supplier<Item> produce) {
        super(name, false);
        this.maxAge = maxAge;
        this.seed = seed;
        this.produce = produce;
    }

    public BlockState getStateForAge(int age) {
        return new BlockState(this, age);
    }

    public boolean isMaxAge(BlockState state) {
        return state.getAge() >= maxAge;
    }

    @Override
    public boolean canSurvive(BlockState state, Level level, BlockPos pos) {
        // Checks only for farmland below; the game also requires enough light.
        return level.getBlockState(pos.below()).is(Blocks.FARMLAND);
    }

    /** A ripe crop drops its produce and a seed, an unripe one its seed. */
    @Override
    public List<ItemStack> getDrops(BlockState state) {
        ItemStack seedDrop = new ItemStack(seed.get(), 1);
        return isMaxAge(state) ? List.of(new ItemStack(produce.get(), 1), seedDrop) : List.of(seedDrop);
    }
}
