// Stand-in for the game, which no registry here serves: a kind of block.
package net.minecraft.world.level.block;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final String name;
    private final boolean suffocating;
    private final BlockState defaultState;

    /** A suffocating block fills its square, so nothing can stand in it. */
    public Block(String name, boolean suffocating) {
        this.name = name;
        this.suffocating = suffocating;
        this.defaultState = new BlockState(this, 0);
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    public boolean isSuffocating() {
        return suffocating;
    }

    public boolean canSurvive(BlockState state, Level level, BlockPos pos) {
        return true;
    }

    /** What the block drops when it is broken. */
    public List<ItemStack> getDrops(BlockState state) {
        // Drops nothing unless overridden; the game's blocks drop by their loot tables.
        return List.of();
    }

    /** The block entity placed with this block, or null. */
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return null;
    }

    @Override
    public String toString() {
        return name;
    }
}
