/*
 * Drives vanilla farmer villagers on the server. Every fifth tick, afterEntityTick refreshes a
 * per-dimension memory of farmland around the villager and resolves the storage linked in the
 * villager's persistent data. It then takes at most one action, in a fixed priority order: empty a
 * full inventory, pick up drops, fetch seeds, replant, harvest, deposit surplus. A player links
 * storage in two clicks: shift-right-clicking a farmer with a stick records a pending link keyed
 * by player, and shift-right-clicking a container with the stick writes the chest position, a
 * standing spot beside it and the dimension into the villager. The farmland and crop memories are
 * static maps shared by all farmers of a dimension, and a per-slot seed reserve keeps planting
 * items back while field work remains.
 */
package fr.pelvador.neofarmervillagers;

import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

import org.slf4j.Logger;

/**
 * Server-side behaviour for vanilla farmer villagers:
 * - vanilla farmers collect nearby drops,
 * - store the rest of their inventory in a linked storage block,
 * - harvest mature crops and replant,
 * - select a villager with shift-right-click + stick,
 * - link a nearby storage block by shift-right-clicking it with that same stick.
 */
@Mod(NeoFarmerVillagers.MOD_ID)
public final class NeoFarmerVillagers {
    public static final String MOD_ID = "neofarmervillagers";

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Half-width of the local scans: offsets from -4 to 4 give a 9x9 column area centred on the
     * villager.
     */
    private static final int FARM_RADIUS = 4;
    /**
     * Squared so it compares directly with distSqr: remembered squares farther than 64 blocks are
     * ignored (64 * 64 = 4096).
     */
    private static final double MAX_FIELD_DISTANCE_SQR = 64.0D * 64.0D;
    /**
     * Number of planting items held back across the whole inventory while there is field work or a
     * ripe crop; see reserveForSlot for how it is shared between slots.
     */
    private static final int SEED_RESERVE = 16;
    private static final double FARMER_WALK_SPEED = 0.5D;
    /**
     * Packed positions of every farmland block any farmer has seen, per dimension. Entries are
     * only added and are cleared only when the server stops, so a block that has since turned to
     * dirt is still recognised by wasFarmland and gets tilled again.
     */
    private static final Map<ResourceKey<Level>, Set<Long>> KNOWN_FARMLAND = new HashMap<>();
    /**
     * Crop block last harvested at a packed crop position, per dimension, so the square is
     * replanted with the same crop; the entry is removed once something is planted there.
     */
    private static final Map<ResourceKey<Level>, Map<Long, Block>> REMEMBERED_CROPS = new HashMap<>();
    /**
     * Server-side pending links, from player UUID to selected farmer UUID; selecting again with
     * the same player replaces the earlier farmer.
     */
    private static final Map<UUID, UUID> PENDING_CHEST_LINKS = new HashMap<>();
    /**
     * Client-side copy of the pending links, so the client can decide to cancel the second click
     * the same way the server does.
     */
    private static final Map<UUID, UUID> CLIENT_PENDING_CHEST_LINKS = new HashMap<>();
    /**
     * Keys in the villager's persistent data: chest position and standing spot as packed longs,
     * and the dimension as its resource location string.
     */
    private static final String CHEST_POS_TAG = MOD_ID + ".chest_pos";
    private static final String CHEST_ACCESS_POS_TAG = MOD_ID + ".chest_access_pos";
    private static final String CHEST_DIMENSION_TAG = MOD_ID + ".chest_dimension";
    /**
     * Horizontal neighbours tried as standing spots, in this order; on equal distance the earlier
     * direction wins because findChestAccessPos replaces only on a strictly smaller distance.
     */
    private static final Direction[] CHEST_ACCESS_DIRECTIONS = {Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST};
    /**
     * Vanilla planting items mapped to their crops; cropForPlantingItem checks this map before
     * falling back to any block item whose block is a CropBlock.
     */
    private static final Map<Item, Block> PLANTABLES = Map.of(
            Items.WHEAT_SEEDS, Blocks.WHEAT,
            Items.BEETROOT_SEEDS, Blocks.BEETROOTS,
            Items.CARROT, Blocks.CARROTS,
            Items.POTATO, Blocks.POTATOES
    );

    public NeoFarmerVillagers() {
        LOGGER.info("Neo Farmer Villagers active");
    }

    /**
     * Static handlers registered on the game event bus through the subscriber annotation.
     */
    @EventBusSubscriber(modid = MOD_ID)
    public static final class FarmerEvents {
        private FarmerEvents() {}

        /**
         * Runs at highest priority and cancels the interaction with SUCCESS on both sides, so the
         * villager's own right-click handling does not run. Only the server records the link and
         * replies, naming the chest coordinates when the villager already has one.
         */
        @SubscribeEvent(priority = EventPriority.HIGHEST)
        public static void selectFarmer(PlayerInteractEvent.EntityInteract event) {
            // Only a sneaking, main-hand click with a stick on a farmer counts; every other
            // interaction is left untouched.
            if (event.getHand() != InteractionHand.MAIN_HAND
                    || !event.getEntity().isShiftKeyDown()
                    || !event.getItemStack().is(Items.STICK)
                    || !(event.getTarget() instanceof Villager villager)
                    || villager.getVillagerData().getProfession() != VillagerProfession.FARMER) {
                return;
            }

            event.setCancellationResult(InteractionResult.SUCCESS);
            event.setCanceled(true);
            if (event.getLevel().isClientSide()) {
                // The client only needs to know a selection is pending, so it can cancel the
                // follow-up click on a container.
                CLIENT_PENDING_CHEST_LINKS.put(event.getEntity().getUUID(), villager.getUUID());
                return;
            }
            // Overwrites any farmer this player selected before, so only the most recent selection
            // can be linked.
            PENDING_CHEST_LINKS.put(event.getEntity().getUUID(), villager.getUUID());
            CompoundTag data = villager.getPersistentData();
            if (data.contains(CHEST_POS_TAG)) {
                BlockPos chestPos = BlockPos.of(data.getLong(CHEST_POS_TAG));
                event.getEntity().sendSystemMessage(Component.translatable(
                        "neofarmervillagers.message.select_farmer_linked",
                        chestPos.getX(),
                        chestPos.getY(),
                        chestPos.getZ()
                ));
            } else {
                event.getEntity().sendSystemMessage(Component.translatable("neofarmervillagers.message.select_farmer"));
            }
        }

        /**
         * Completes a link started by selectFarmer, each side using its own pending map. The
         * pending entry is kept when a non-container or a chest with no standing spot is clicked,
         * so the player can retry. It is removed on success, when the farmer cannot be found, and
         * on the client as soon as a container is clicked.
         */
        @SubscribeEvent(priority = EventPriority.HIGHEST)
        public static void linkChest(PlayerInteractEvent.RightClickBlock event) {
            Player player = event.getEntity();
            if (event.getHand() != InteractionHand.MAIN_HAND
                    || !player.isShiftKeyDown()
                    || !event.getItemStack().is(Items.STICK)) {
                return;
            }

            boolean clientSide = event.getLevel().isClientSide();
            Map<UUID, UUID> pendingLinks = clientSide ? CLIENT_PENDING_CHEST_LINKS : PENDING_CHEST_LINKS;
            UUID farmerId = pendingLinks.get(player.getUUID());
            // No pending selection: the stick click behaves normally.
            if (farmerId == null) {
                return;
            }

            // A click on a non-container is left uncancelled, so the block is used as usual; only
            // the server explains why.
            if (!isSupportedStorage(event.getLevel(), event.getPos())) {
                if (clientSide) {
                    return;
                }
                player.sendSystemMessage(Component.translatable("neofarmervillagers.message.must_be_chest"));
                return;
            }

            // Cancelled before the farmer lookup, so the clicked container is not used even when
            // linking fails below.
            event.setCancellationResult(InteractionResult.SUCCESS);
            event.setCanceled(true);
            if (clientSide) {
                pendingLinks.remove(player.getUUID());
                return;
            }
            // getEntity by UUID looks only in this level, so a farmer in another dimension or not
            // loaded ends the pending link.
            if (!(event.getLevel() instanceof ServerLevel level)
                    || !(level.getEntity(farmerId) instanceof Villager villager)) {
                pendingLinks.remove(player.getUUID());
                player.sendSystemMessage(Component.translatable("neofarmervillagers.message.farmer_not_loaded"));
                return;
            }

            // The standing spot is picked nearest the player's block position among the chest's
            // four horizontal neighbours.
            BlockPos accessPos = findChestAccessPos(level, event.getPos(), player.blockPosition());
            if (accessPos == null) {
                player.sendSystemMessage(Component.translatable("neofarmervillagers.message.chest_no_access"));
                return;
            }
            // All three tags are written together; getAssignedChest ignores the link whenever the
            // stored dimension differs from the villager's current level.
            villager.getPersistentData().putLong(CHEST_POS_TAG, event.getPos().asLong());
            villager.getPersistentData().putLong(CHEST_ACCESS_POS_TAG, accessPos.asLong());
            villager.getPersistentData().putString(CHEST_DIMENSION_TAG, level.dimension().location().toString());
            pendingLinks.remove(player.getUUID());
            player.sendSystemMessage(Component.translatable("neofarmervillagers.message.link_success"));
        }

        /**
         * Decision step for each farmer, server side only. Each branch ends the run with one
         * action or a move toward it, so branch order is priority order. Searches run first so
         * every branch sees the same snapshot of chest, ripe crop and field task.
         */
        @SubscribeEvent
        public static void afterEntityTick(EntityTickEvent.Post event) {
            if (!(event.getEntity() instanceof Villager villager) || villager.level().isClientSide()) {
                return;
            }

            // With tickCount a multiple of 5, this runs 4 times a second at 20 ticks per second,
            // and only for farmers.
            if (villager.tickCount % 5 != 0
                    || villager.getVillagerData().getProfession() != VillagerProfession.FARMER) {
                return;
            }

            ServerLevel level = (ServerLevel) villager.level();
            SimpleContainer inventory = villager.getInventory();

            // Memory is refreshed before the searches so squares around the current position are
            // already known to findMatureCrop and findFieldTask.
            rememberFarmland(level, villager.blockPosition());
            ChestTarget chest = getAssignedChest(level, villager);
            BlockPos matureCrop = findMatureCrop(level, villager.blockPosition());
            // The field task depends on the chest, because remembered squares only count when the
            // inventory or the chest has something to plant there.
            BlockPos fieldTask = findFieldTask(level, villager, inventory, chest);
            // Seeds are held back only while there is work for them; otherwise the reserve is 0
            // and everything may be stored. Example: with 20 wheat seeds and a ripe crop nearby,
            // 16 are kept and 4 are surplus.
            int seedReserve = fieldTask != null || matureCrop != null ? SEED_RESERVE : 0;
            boolean inventoryFull = isInventoryFull(inventory);
            // A full inventory always wants emptying; otherwise surplus is stored only when no
            // ripe crop waits, so harvesting comes before a trip to the chest.
            boolean shouldDeposit = inventoryFull
                    || (matureCrop == null && hasHarvestToStore(inventory, seedReserve));

            // Top priority: a full inventory whose surplus the chest can take is emptied, one item
            // per run once the villager stands at the access spot.
            if (chest != null
                    && inventoryFull
                    && chestCanAcceptHarvest(inventory, chest.container(), seedReserve)) {
                if (isAtChestAccess(villager, chest)) {
                    stopAndLookAtChest(villager, chest.pos());
                    moveOneHarvestToChest(inventory, chest.container(), seedReserve);
                } else {
                    moveToChestAccess(villager, chest);
                }
                return;
            }

            // Next, drops within 8 blocks that fit the inventory are fetched, and picked up
            // directly within 2 blocks (squared distance 4).
            ItemEntity droppedItem = findNearbyDroppedItem(level, villager, inventory);
            if (droppedItem != null) {
                if (villager.distanceToSqr(droppedItem) <= 4.0D) {
                    collectDroppedItem(inventory, droppedItem);
                } else {
                    villager.getNavigation().moveTo(droppedItem, FARMER_WALK_SPEED);
                }
                return;
            }

            // Seeds are fetched only when there is a square to plant, the inventory lacks a
            // fitting item, the chest has one and the inventory has room. Every planting item in
            // the chest is pulled, not only the fitting kind.
            if (fieldTask != null
                    && !hasPlantingMaterialFor(level, fieldTask, inventory)
                    && chest != null
                    && chestHasPlantingMaterialFor(level, fieldTask, chest.container())
                    && canReceivePlantingItem(inventory, chest.container())) {
                if (isAtChestAccess(villager, chest)) {
                    stopAndLookAtChest(villager, chest.pos());
                    transferAllPlantingItems(chest.container(), inventory);
                } else {
                    moveToChestAccess(villager, chest);
                }
                return;
            }

            // Planting happens within 2 blocks of the square. repairAndPlant checks the square
            // again, because it may have changed while the villager walked.
            if (fieldTask != null && hasPlantingMaterialFor(level, fieldTask, inventory)) {
                if (villager.blockPosition().distSqr(fieldTask) <= 4.0D) {
                    repairAndPlant(level, fieldTask, inventory);
                } else {
                    villager.getNavigation().moveTo(fieldTask.getX() + 0.5D, fieldTask.getY(), fieldTask.getZ() + 0.5D, FARMER_WALK_SPEED);
                }
                return;
            }

            if (matureCrop != null) {
                if (villager.blockPosition().distSqr(matureCrop) <= 4.0D) {
                    // The crop type is recorded before breaking, so the square is replanted with
                    // the same crop. The drops fall as item entities and are gathered by the drop
                    // branch on later runs.
                    rememberCrop(level, matureCrop, level.getBlockState(matureCrop).getBlock());
                    level.destroyBlock(matureCrop, true, villager, 3);
                } else {
                    villager.getNavigation().moveTo(matureCrop.getX() + 0.5D, matureCrop.getY(), matureCrop.getZ() + 0.5D, FARMER_WALK_SPEED);
                }
                return;
            }

            // Lowest priority: store surplus above the reserve when there is nothing else to do.
            if (chest != null
                    && shouldDeposit
                    && chestCanAcceptHarvest(inventory, chest.container(), seedReserve)) {
                if (isAtChestAccess(villager, chest)) {
                    stopAndLookAtChest(villager, chest.pos());
                    moveOneHarvestToChest(inventory, chest.container(), seedReserve);
                } else {
                    moveToChestAccess(villager, chest);
                }
            }
        }

        /**
         * The field memory belongs to the world it was gathered in, and another save opened in the
         * same game session has the same dimension keys.
         */
        @SubscribeEvent
        public static void serverStopped(ServerStoppedEvent event) {
            KNOWN_FARMLAND.clear();
            REMEMBERED_CROPS.clear();
        }
    }

    /**
     * Full means every slot holds a stack at its own maximum; one empty or partial slot makes it
     * not full, and a container with zero slots counts as full.
     */
    private static boolean isInventoryFull(SimpleContainer inventory) {
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (stack.isEmpty() || stack.getCount() < stack.getMaxStackSize()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the nearest item entity within 8 blocks of the villager's bounding box that has at
     * least one unit fitting the inventory, or null.
     */
    private static ItemEntity findNearbyDroppedItem(ServerLevel level, Villager villager, SimpleContainer inventory) {
        ItemEntity closest = null;
        double closestDistance = Double.MAX_VALUE;

        for (ItemEntity itemEntity : level.getEntitiesOfClass(ItemEntity.class, villager.getBoundingBox().inflate(8.0D))) {
            ItemStack stack = itemEntity.getItem();
            if (stack.isEmpty() || !canReceiveOne(inventory, stack)) {
                continue;
            }
            double distance = villager.distanceToSqr(itemEntity);
            if (distance < closestDistance) {
                closestDistance = distance;
                closest = itemEntity;
            }
        }
        return closest;
    }

    /**
     * Inserts a copy, so the entity's stack changes only by the count actually moved. Example: 10
     * carrots with room for 6 leaves a remainder of 4; 6 are moved and the entity keeps 4.
     */
    private static void collectDroppedItem(SimpleContainer inventory, ItemEntity itemEntity) {
        ItemStack stack = itemEntity.getItem();
        int originalCount = stack.getCount();
        ItemStack remainder = insert(inventory, stack.copy());
        int moved = originalCount - remainder.getCount();
        // Nothing fitted, so the entity is left as it is.
        if (moved <= 0) {
            return;
        }
        // The reduced stack is set back on the entity, or the entity is discarded when nothing
        // remains.
        stack.shrink(moved);
        if (stack.isEmpty()) {
            itemEntity.discard();
        } else {
            itemEntity.setItem(stack);
        }
        inventory.setChanged();
    }

    /**
     * Two-stage search. First comes the nearest fully grown CropBlock above any remembered
     * farmland in this dimension within 64 blocks. Otherwise a 9x9 scan from one below to one
     * above the villager's level returns the first hit in x, z, y order rather than the nearest.
     */
    private static BlockPos findMatureCrop(ServerLevel level, BlockPos origin) {
        BlockPos closest = null;
        double closestDistance = MAX_FIELD_DISTANCE_SQR;

        for (long farmlandLong : KNOWN_FARMLAND.getOrDefault(level.dimension(), Set.of())) {
            BlockPos cropPos = BlockPos.of(farmlandLong).above();
            double distance = origin.distSqr(cropPos);
            // The best distance so far works as the cutoff, enforcing the 64-block limit and
            // skipping block lookups for farther squares; equal distances still pass, so a later
            // entry wins a tie.
            if (distance > closestDistance) {
                continue;
            }
            BlockState state = level.getBlockState(cropPos);
            if (state.getBlock() instanceof CropBlock crop && crop.isMaxAge(state)) {
                closestDistance = distance;
                closest = cropPos;
            }
        }
        if (closest != null) {
            return closest;
        }

        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = -FARM_RADIUS; x <= FARM_RADIUS; x++) {
            for (int z = -FARM_RADIUS; z <= FARM_RADIUS; z++) {
                for (int y = -1; y <= 1; y++) {
                    cursor.set(origin.getX() + x, origin.getY() + y, origin.getZ() + z);
                    BlockState state = level.getBlockState(cursor);
                    if (state.getBlock() instanceof CropBlock crop && crop.isMaxAge(state)) {
                        return cursor.immutable();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Link resolved for one run: the chest position, the standing spot beside it and the container
     * to move items in and out of.
     */
    private record ChestTarget(BlockPos pos, BlockPos accessPos, Container container) {
    }

    /**
     * The villager counts as at the chest within 1.5 blocks of the centre of the access square's
     * floor (1.5 squared is 2.25).
     */
    private static boolean isAtChestAccess(Villager villager, ChestTarget chest) {
        double accessX = chest.accessPos().getX() + 0.5D;
        double accessY = chest.accessPos().getY();
        double accessZ = chest.accessPos().getZ() + 0.5D;
        return villager.distanceToSqr(accessX, accessY, accessZ) <= 2.25D;
    }

    /**
     * Stops navigation and horizontal motion but keeps the vertical component, then turns the head
     * toward the centre of the chest block.
     */
    private static void stopAndLookAtChest(Villager villager, BlockPos chestPos) {
        villager.getNavigation().stop();
        villager.setDeltaMovement(0.0D, villager.getDeltaMovement().y, 0.0D);
        villager.getLookControl().setLookAt(chestPos.getX() + 0.5D, chestPos.getY() + 0.5D, chestPos.getZ() + 0.5D);
    }

    /**
     * Walks to the centre of the access square at its floor height.
     */
    private static void moveToChestAccess(Villager villager, ChestTarget chest) {
        villager.getNavigation().moveTo(chest.accessPos().getX() + 0.5D, chest.accessPos().getY(), chest.accessPos().getZ() + 0.5D, FARMER_WALK_SPEED);
    }

    /**
     * Returns the standable horizontal neighbour of the chest closest to preferredOrigin, or null
     * when all four are blocked. The origin is the player when linking and the villager when the
     * stored spot is replaced.
     */
    private static BlockPos findChestAccessPos(ServerLevel level, BlockPos chestPos, BlockPos preferredOrigin) {
        BlockPos closest = null;
        double closestDistance = Double.MAX_VALUE;
        for (Direction direction : CHEST_ACCESS_DIRECTIONS) {
            BlockPos candidate = chestPos.relative(direction);
            if (!canStandAtChestAccess(level, candidate)) {
                continue;
            }
            double distance = preferredOrigin.distSqr(candidate);
            if (distance < closestDistance) {
                closestDistance = distance;
                closest = candidate.immutable();
            }
        }
        return closest;
    }

    /**
     * A square is standable when neither the block at foot level nor the one above suffocates; the
     * floor below is not checked.
     */
    private static boolean canStandAtChestAccess(ServerLevel level, BlockPos pos) {
        BlockState feet = level.getBlockState(pos);
        BlockState head = level.getBlockState(pos.above());
        return !feet.isSuffocating(level, pos) && !head.isSuffocating(level, pos.above());
    }

    /**
     * Resolves the stored link on every run. Returns null without a link, for another dimension,
     * when the block is no longer a container, or when no standing spot exists. A stored spot that
     * became blocked is replaced by the one nearest the villager and written back for later runs.
     */
    private static ChestTarget getAssignedChest(ServerLevel level, Villager villager) {
        CompoundTag data = villager.getPersistentData();
        if (!data.contains(CHEST_POS_TAG) || !level.dimension().location().toString().equals(data.getString(CHEST_DIMENSION_TAG))) {
            return null;
        }
        BlockPos pos = BlockPos.of(data.getLong(CHEST_POS_TAG));
        if (!isSupportedStorage(level, pos)) {
            return null;
        }
        BlockPos accessPos = data.contains(CHEST_ACCESS_POS_TAG) ? BlockPos.of(data.getLong(CHEST_ACCESS_POS_TAG)) : null;
        if (accessPos == null || !canStandAtChestAccess(level, accessPos)) {
            accessPos = findChestAccessPos(level, pos, villager.blockPosition());
            if (accessPos != null) {
                data.putLong(CHEST_ACCESS_POS_TAG, accessPos.asLong());
            }
        }
        // Reached with null when no neighbour of the chest was standable.
        if (accessPos == null || !canStandAtChestAccess(level, accessPos)) {
            return null;
        }
        BlockEntity blockEntity = level.getBlockEntity(pos);
        return blockEntity instanceof Container container ? new ChestTarget(pos, accessPos, container) : null;
    }

    /**
     * Any block entity that is a Container counts, so barrels and hoppers are accepted as well as
     * chests.
     */
    private static boolean isSupportedStorage(Level level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof Container;
    }

    /**
     * True when some slot holds more than the reserve left for it, meaning at least one item may
     * be stored.
     */
    private static boolean hasHarvestToStore(SimpleContainer inventory, int seedReserve) {
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            int reserve = reserveForSlot(inventory, slot, seedReserve);
            if (!stack.isEmpty() && stack.getCount() > reserve) {
                return true;
            }
        }
        return false;
    }

    /**
     * Moves a single item per call from the first slot above its reserve that the chest accepts; a
     * slot the chest rejects is skipped and the next one tried. Since it runs once per five-tick
     * cycle, emptying is gradual.
     */
    private static void moveOneHarvestToChest(SimpleContainer inventory, Container chest, int seedReserve) {
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            int reserve = reserveForSlot(inventory, slot, seedReserve);
            if (!stack.isEmpty() && stack.getCount() > reserve) {
                // Only a one-item copy is inserted, so a failed insert leaves the villager's stack
                // untouched.
                ItemStack remainder = insert(chest, stack.copyWithCount(1));
                if (remainder.isEmpty()) {
                    stack.shrink(1);
                    inventory.setItem(slot, stack);
                    chest.setChanged();
                    return;
                }
            }
        }
    }

    /**
     * Uses the same reserve and slot rules as moveOneHarvestToChest without moving anything, so
     * callers walk to the chest only when a transfer can succeed there.
     */
    private static boolean chestCanAcceptHarvest(SimpleContainer inventory, Container chest, int seedReserve) {
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (!stack.isEmpty()
                    && stack.getCount() > reserveForSlot(inventory, slot, seedReserve)
                    && canAcceptOne(chest, stack)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when some slot allowed by canPlaceItem is empty, or holds the same item and components
     * below the smaller of the item's and the container's stack limits.
     */
    private static boolean canAcceptOne(Container chest, ItemStack stack) {
        for (int slot = 0; slot < chest.getContainerSize(); slot++) {
            if (!chest.canPlaceItem(slot, stack)) {
                continue;
            }
            ItemStack existing = chest.getItem(slot);
            if (existing.isEmpty()) {
                return true;
            }
            if (ItemStack.isSameItemSameComponents(existing, stack)
                    && existing.getCount() < Math.min(existing.getMaxStackSize(), chest.getMaxStackSize())) {
                return true;
            }
        }
        return false;
    }

    private static boolean chestHasPlantingMaterial(Container chest) {
        for (int slot = 0; slot < chest.getContainerSize(); slot++) {
            if (cropForPlantingItem(chest.getItem(slot).getItem()) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Pulls every planting stack out of the chest, as much of each as fits; the chest slot is
     * reduced by the count inserted. Returns whether anything moved.
     */
    private static boolean transferAllPlantingItems(Container chest, SimpleContainer inventory) {
        boolean movedAny = false;
        for (int slot = 0; slot < chest.getContainerSize(); slot++) {
            ItemStack stack = chest.getItem(slot);
            if (stack.isEmpty() || cropForPlantingItem(stack.getItem()) == null) {
                continue;
            }
            int before = stack.getCount();
            ItemStack remainder = insert(inventory, stack.copy());
            int moved = before - remainder.getCount();
            if (moved > 0) {
                chest.removeItem(slot, moved);
                movedAny = true;
            }
        }
        if (movedAny) {
            chest.setChanged();
            inventory.setChanged();
        }
        return movedAny;
    }

    /**
     * True when at least one planting item in the chest has somewhere to go in the inventory.
     */
    private static boolean canReceivePlantingItem(SimpleContainer inventory, Container chest) {
        for (int slot = 0; slot < chest.getContainerSize(); slot++) {
            ItemStack candidate = chest.getItem(slot);
            if (!candidate.isEmpty()
                    && cropForPlantingItem(candidate.getItem()) != null
                    && canReceiveOne(inventory, candidate)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Room for one more unit means an empty slot, or a stack of the same item and components below
     * its maximum size.
     */
    private static boolean canReceiveOne(SimpleContainer inventory, ItemStack stack) {
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack existing = inventory.getItem(slot);
            if (existing.isEmpty()) {
                return true;
            }
            if (ItemStack.isSameItemSameComponents(existing, stack)
                    && existing.getCount() < existing.getMaxStackSize()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The reserve is shared across slots in slot order: planting items in earlier slots use it up
     * first, whatever their crop, and non-planting items reserve 0. Example with 16: slot 0 has 10
     * wheat seeds and slot 1 has 12 carrots; slot 0 keeps 16, so none are surplus, and slot 1
     * keeps 16 - 10 = 6, so 6 carrots are surplus.
     */
    private static int reserveForSlot(SimpleContainer inventory, int targetSlot, int seedReserve) {
        ItemStack target = inventory.getItem(targetSlot);
        if (cropForPlantingItem(target.getItem()) == null) {
            return 0;
        }

        int alreadyReserved = 0;
        for (int slot = 0; slot < targetSlot; slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (cropForPlantingItem(stack.getItem()) != null) {
                alreadyReserved += stack.getCount();
            }
        }
        // Clamped at 0 once earlier slots already cover the whole reserve.
        return Math.max(0, seedReserve - alreadyReserved);
    }

    /**
     * Puts as much of stack into destination as allowed and returns the rest; the given stack is
     * split in place, so callers pass a copy. The first pass tops up matching stacks and the
     * second fills empty slots, each pass honouring canPlaceItem and the lower of the item's and
     * container's limits.
     */
    private static ItemStack insert(Container destination, ItemStack stack) {
        for (int slot = 0; slot < destination.getContainerSize() && !stack.isEmpty(); slot++) {
            if (!destination.canPlaceItem(slot, stack)) {
                continue;
            }
            ItemStack existing = destination.getItem(slot);
            if (existing.isEmpty() || !ItemStack.isSameItemSameComponents(existing, stack)) {
                continue;
            }
            // Example: 60 of a 64-limit item leaves space for 4, so 4 are split off the incoming
            // stack and added to the existing one.
            int space = Math.min(existing.getMaxStackSize(), destination.getMaxStackSize()) - existing.getCount();
            if (space > 0) {
                existing.grow(stack.split(space).getCount());
            }
        }

        for (int slot = 0; slot < destination.getContainerSize() && !stack.isEmpty(); slot++) {
            if (!destination.canPlaceItem(slot, stack)) {
                continue;
            }
            ItemStack existing = destination.getItem(slot);
            if (existing.isEmpty()) {
                // An empty slot takes at most one full stack; anything left goes on to the next
                // empty slot.
                int moved = Math.min(stack.getCount(), Math.min(stack.getMaxStackSize(), destination.getMaxStackSize()));
                destination.setItem(slot, stack.split(moved));
            }
        }

        return stack;
    }

    /**
     * Same two-stage search as findMatureCrop: remembered farmland within 64 blocks that the
     * inventory or the chest has something to plant on first, nearest wins, then the first hit of
     * any kind in a 9x9 scan at the villager's level, one above and one below.
     */
    private static BlockPos findFieldTask(ServerLevel level, Villager villager, SimpleContainer inventory, ChestTarget chest) {
        BlockPos origin = villager.blockPosition();
        BlockPos closest = null;
        double closestDistance = MAX_FIELD_DISTANCE_SQR;

        for (long farmlandLong : KNOWN_FARMLAND.getOrDefault(level.dimension(), Set.of())) {
            BlockPos cropPos = BlockPos.of(farmlandLong).above();
            double distance = origin.distSqr(cropPos);
            if (distance > closestDistance) {
                continue;
            }
            // A remembered square counts only if the inventory or chest holds an item for the crop
            // remembered there, or any planting item when none is remembered.
            BlockPos task = findFieldTaskAt(level, cropPos);
            if (task != null && (hasPlantingMaterialFor(level, task, inventory)
                    || chest != null && chestHasPlantingMaterialFor(level, task, chest.container()))) {
                closestDistance = distance;
                closest = task;
            }
        }
        if (closest != null) {
            return closest;
        }

        BlockPos.MutableBlockPos cropPos = new BlockPos.MutableBlockPos();
        for (int x = -FARM_RADIUS; x <= FARM_RADIUS; x++) {
            for (int z = -FARM_RADIUS; z <= FARM_RADIUS; z++) {
                // In each column the villager's level is checked, then one above, then one below.
                // This stage ignores planting material, so a returned task may have nothing to
                // plant and afterEntityTick then falls through to later branches.
                cropPos.set(origin.getX() + x, origin.getY(), origin.getZ() + z);
                BlockPos task = findFieldTaskAt(level, cropPos);
                if (task != null) {
                    return task;
                }

                task = findFieldTaskAt(level, cropPos.above());
                if (task != null) {
                    return task;
                }

                task = findFieldTaskAt(level, cropPos.below());
                if (task != null) {
                    return task;
                }
            }
        }

        return null;
    }

    /**
     * A square needs work when it is air over farmland, or air over dirt whose position is
     * remembered as farmland that has since turned to dirt.
     */
    private static BlockPos findFieldTaskAt(ServerLevel level, BlockPos cropPos) {
        if (!level.getBlockState(cropPos).isAir()) {
            return null;
        }
        BlockState soil = level.getBlockState(cropPos.below());
        if (soil.is(Blocks.DIRT) && wasFarmland(level, cropPos.below())) {
            return cropPos.immutable();
        }
        if (soil.is(Blocks.FARMLAND)) {
            return cropPos.immutable();
        }
        return null;
    }

    private static boolean hasPlantingMaterial(SimpleContainer inventory) {
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            if (cropForPlantingItem(inventory.getItem(slot).getItem()) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same test as findFieldTaskAt, used to check the square again at planting time.
     */
    private static boolean isRepairableFieldSquare(ServerLevel level, BlockPos cropPos) {
        if (!level.getBlockState(cropPos).isAir()) {
            return false;
        }
        BlockPos soilPos = cropPos.below();
        BlockState soil = level.getBlockState(soilPos);
        return soil.is(Blocks.FARMLAND) || (soil.is(Blocks.DIRT) && wasFarmland(level, soilPos));
    }

    /**
     * Tills remembered dirt back to farmland, then plants from the first slot whose crop matches
     * the remembered one (any crop when none is remembered) and can survive there, using one item.
     * If no item fits, the soil is still tilled and nothing is planted.
     */
    private static void repairAndPlant(ServerLevel level, BlockPos cropPos, SimpleContainer inventory) {
        if (!isRepairableFieldSquare(level, cropPos)) {
            return;
        }

        BlockPos soilPos = cropPos.below();
        BlockState soil = level.getBlockState(soilPos);
        // Tilling comes first because a crop's canSurvive check needs farmland below it.
        if (soil.is(Blocks.DIRT)) {
            level.setBlockAndUpdate(soilPos, Blocks.FARMLAND.defaultBlockState());
        }

        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack seed = inventory.getItem(slot);
            Block crop = cropForPlantingItem(seed.getItem());
            if (crop == null || seed.isEmpty()) {
                continue;
            }
            Block rememberedCrop = rememberedCrop(level, cropPos);
            if (rememberedCrop != null && crop != rememberedCrop) {
                continue;
            }
            BlockState cropState = crop.defaultBlockState();
            if (!cropState.canSurvive(level, cropPos)) {
                continue;
            }
            level.setBlockAndUpdate(cropPos, cropState);
            seed.shrink(1);
            inventory.setItem(slot, seed);
            // The crop memory is cleared only after a successful plant, so an empty square keeps
            // its crop type.
            forgetCrop(level, cropPos);
            return;
        }
    }

    /**
     * Adds every farmland block in the 9x9 area from two below to one above the villager's level,
     * so crop squares from one below to two above become known.
     */
    private static void rememberFarmland(ServerLevel level, BlockPos origin) {
        Set<Long> farmland = KNOWN_FARMLAND.computeIfAbsent(level.dimension(), ignored -> new HashSet<>());
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = -FARM_RADIUS; x <= FARM_RADIUS; x++) {
            for (int z = -FARM_RADIUS; z <= FARM_RADIUS; z++) {
                for (int y = -2; y <= 1; y++) {
                    cursor.set(origin.getX() + x, origin.getY() + y, origin.getZ() + z);
                    if (level.getBlockState(cursor).is(Blocks.FARMLAND)) {
                        farmland.add(cursor.asLong());
                    }
                }
            }
        }
    }

    private static boolean wasFarmland(ServerLevel level, BlockPos pos) {
        return KNOWN_FARMLAND.getOrDefault(level.dimension(), Set.of()).contains(pos.asLong());
    }

    /**
     * Returns the crop an item plants, or null: the mapped vanilla items first, then any block
     * item whose block is a CropBlock.
     */
    private static Block cropForPlantingItem(Item item) {
        Block vanillaCrop = PLANTABLES.get(item);
        if (vanillaCrop != null) {
            return vanillaCrop;
        }
        return item instanceof BlockItem blockItem && blockItem.getBlock() instanceof CropBlock crop ? crop : null;
    }

    /**
     * Overwrites any earlier crop recorded for the same square.
     */
    private static void rememberCrop(ServerLevel level, BlockPos cropPos, Block crop) {
        REMEMBERED_CROPS.computeIfAbsent(level.dimension(), ignored -> new HashMap<>()).put(cropPos.asLong(), crop);
    }

    private static Block rememberedCrop(ServerLevel level, BlockPos cropPos) {
        return REMEMBERED_CROPS.getOrDefault(level.dimension(), Map.of()).get(cropPos.asLong());
    }

    private static void forgetCrop(ServerLevel level, BlockPos cropPos) {
        // Does nothing when this dimension has no crop memory yet.
        Map<Long, Block> crops = REMEMBERED_CROPS.get(level.dimension());
        if (crops != null) {
            crops.remove(cropPos.asLong());
        }
    }

    /**
     * True when the inventory holds an item for the crop remembered at the square, or any planting
     * item when nothing is remembered there.
     */
    private static boolean hasPlantingMaterialFor(ServerLevel level, BlockPos cropPos, SimpleContainer inventory) {
        Block rememberedCrop = rememberedCrop(level, cropPos);
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            Block crop = cropForPlantingItem(inventory.getItem(slot).getItem());
            if (crop != null && (rememberedCrop == null || crop == rememberedCrop)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same test as hasPlantingMaterialFor, run over the chest's slots.
     */
    private static boolean chestHasPlantingMaterialFor(ServerLevel level, BlockPos cropPos, Container chest) {
        Block rememberedCrop = rememberedCrop(level, cropPos);
        for (int slot = 0; slot < chest.getContainerSize(); slot++) {
            Block crop = cropForPlantingItem(chest.getItem(slot).getItem());
            if (crop != null && (rememberedCrop == null || crop == rememberedCrop)) {
                return true;
            }
        }
        return false;
    }
}
