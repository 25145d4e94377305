// Stand-in for the game, which no registry here serves: a dimension's blocks, block entities and entities, on the client or the server side.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public class Level {
    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    private final Map<Long, BlockState> blocks = new HashMap<>();
    private final Map<Long, BlockEntity> blockEntities = new HashMap<>();
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();

    public Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.clientSide = clientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public boolean isClientSide() {
        return clientSide;
    }

    /** Air where nothing was set. */
    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos.asLong(), Blocks.AIR.defaultBlockState());
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos.asLong());
    }

    /** A new block brings its own block entity, if it has one, in place of the old block's. */
    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        if (getBlockState(pos).getBlock() != state.getBlock()) {
            BlockEntity blockEntity = state.getBlock().newBlockEntity(pos, state);
            if (blockEntity == null) {
                blockEntities.remove(pos.asLong());
            } else {
                blockEntities.put(pos.asLong(), blockEntity);
            }
        }
        // No neighbour updates follow, unlike the game.
        blocks.put(pos.asLong(), state);
        return true;
    }

    /** Leaves air and, when asked, drops the block's items in its square. */
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity breaker, int recursionLeft) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) {
            return false;
        }
        if (dropBlock) {
            for (ItemStack drop : state.getBlock().getDrops(state)) {
                // Drops land at the square's centre, where the game scatters them.
                addFreshEntity(new ItemEntity(this, pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D, drop));
            }
        }
        return setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
    }

    public boolean addFreshEntity(Entity entity) {
        entities.put(entity.getUUID(), entity);
        return true;
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity.getUUID());
    }

    public Entity getEntity(UUID id) {
        return entities.get(id);
    }

    public List<Entity> getAllEntities() {
        return new ArrayList<>(entities.values());
    }

    /** The entities of that class whose position lies in the box. */
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities.values()) {
            // Only the entity's position is tested; the game tests whether its bounding box meets
            // the box.
            if (type.isInstance(entity) && box.contains(entity.position())) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }
}
