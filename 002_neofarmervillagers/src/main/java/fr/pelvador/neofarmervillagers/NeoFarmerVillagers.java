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
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

import org.slf4j.Logger;

// Main mod entry point for NeoForge. The @Mod annotation tells the loader which class starts the add-on logic.
@Mod(NeoFarmerVillagers.MOD_ID)
public final class NeoFarmerVillagers {
    public static final String MOD_ID = "neofarmervillagers";

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final int FARM_RADIUS = 4;
    /**
     * Squared so it can be compared directly with distSqr results. Recorded farmland whose crop
     * square is more than 64 blocks away is ignored.
     */
    private static final double MAX_FIELD_DISTANCE_SQR = 64.0 * 64.0;
    private static final int SEED_RESERVE = 16;
    private static final double FARMER_WALK_SPEED = 0.5;
    /**
     * Kept only in memory and keyed by dimension. Positions are packed longs (BlockPos.asLong) of
     * the farmland block itself, not the crop square above it.
     */
    private static final Map<ResourceKey<Level>, Set<Long>> KNOWN_FARMLAND = new HashMap<>();
    /**
     * Maps a player UUID to the farmer UUID that player selected. There is one pending link per
     * player, and a new selection overwrites the previous one.
     */
    private static final Map<UUID, UUID> PENDING_CHEST_LINKS = new HashMap<>();
    /**
     * These keys live in the villager's persistent data, so a link survives saving and reloading
     * the villager.
     */
    private static final String CHEST_POS_TAG = "neofarmervillagers.chest_pos";
    private static final String CHEST_ACCESS_POS_TAG = "neofarmervillagers.chest_access_pos";
    private static final String CHEST_DIMENSION_TAG = "neofarmervillagers.chest_dimension";
    private static final Direction[] CHEST_ACCESS_DIRECTIONS = {
            Direction.NORTH,
            Direction.SOUTH,
            Direction.WEST,
            Direction.EAST
    };
    private static final Map<Item, Block> PLANTABLES = Map.of(
            Items.WHEAT_SEEDS, Blocks.WHEAT,
            Items.BEETROOT_SEEDS, Blocks.BEETROOTS,
            Items.CARROT, Blocks.CARROTS,
            Items.POTATO, Blocks.POTATOES
    );

    // Constructor runs when the mod is loaded. At this point the mod only logs its activation.
    public NeoFarmerVillagers() {
        LOGGER.info("Neo Farmer Villagers active");
    }

    // This small class groups all the game events used by the mod, keeping the code easier to read.
    // @EventBusSubscriber automatically subscribes every @SubscribeEvent method inside this class.
    @EventBusSubscriber(modid = MOD_ID)
    public static final class FarmerEvents {
        private FarmerEvents() {
        }

        // Choosing a farmer: shift + right-clicking a farmer villager with a stick opens the temporary link state.
        // The state only lives in memory, so it is lost when the server restarts.
        @SubscribeEvent
        public static void selectFarmer(PlayerInteractEvent.EntityInteract event) {
            // The interact event fires once per hand, so filtering to the main hand keeps it from
            // being handled twice.
            if (event.getLevel().isClientSide() || event.getHand() != InteractionHand.MAIN_HAND) {
                return;
            }

            if (!event.getEntity().isShiftKeyDown() || !event.getItemStack().is(Items.STICK)) {
                return;
            }

            // instanceof not only checks the class, but also stores the typed villager in a new variable named villager.
            if (!(event.getTarget() instanceof Villager villager) || !villager.getVillagerData().profession().is(VillagerProfession.FARMER)) {
                return;
            }

            // The stick and sneaking checks above make this the only way to start a link.
            PENDING_CHEST_LINKS.put(event.getEntity().getUUID(), villager.getUUID());
            event.getEntity().sendSystemMessage(Component.translatable("neofarmervillagers.message.select_farmer"));
            // Canceling stops normal vanilla behavior, like trading for the villager.
            event.setCancellationResult(InteractionResult.SUCCESS);
            event.setCanceled(true);
        }

        // Linking a chest: after selecting a farmer, shift + right-clicking a chest stores its position on the villager.
        // The chest does not open normally while this link action is in progress.
        @SubscribeEvent
        public static void linkChest(PlayerInteractEvent.RightClickBlock event) {
            Player player = event.getEntity();
            if (event.getLevel().isClientSide() || event.getHand() != InteractionHand.MAIN_HAND) {
                return;
            }

            if (!player.isShiftKeyDown() || !event.getItemStack().is(Items.STICK)) {
                return;
            }

            UUID farmerId = PENDING_CHEST_LINKS.get(player.getUUID());
            if (farmerId == null) {
                return;
            }

            if (!(event.getLevel().getBlockState(event.getPos()).getBlock() instanceof ChestBlock)) {
                player.sendSystemMessage(Component.translatable("neofarmervillagers.message.must_be_chest"));
                return;
            }

            // Minecraft can have several dimensions, so the selected farmer in another dimension cannot be linked here.
            if (!(event.getLevel() instanceof ServerLevel level) || !(level.getEntity(farmerId) instanceof Villager villager)) {
                // A pending selection is cleared when the farmer cannot be found in this level. A
                // chest with no access spot keeps it, so the player can retry on another chest.
                PENDING_CHEST_LINKS.remove(player.getUUID());
                player.sendSystemMessage(Component.translatable("neofarmervillagers.message.farmer_not_loaded"));
                return;
            }

            // The access spot is chosen once, nearest to the player's position at link time, and
            // cached on the villager.
            BlockPos accessPos = findChestAccessPos(level, event.getPos(), player.blockPosition());
            if (accessPos == null) {
                player.sendSystemMessage(Component.translatable("neofarmervillagers.message.chest_no_access"));
                return;
            }

            // Store the target chest directly in the villager so each farmer can have its own chest.
            villager.getPersistentData().putLong(CHEST_POS_TAG, event.getPos().asLong());
            villager.getPersistentData().putLong(CHEST_ACCESS_POS_TAG, accessPos.asLong());
            // Stored as the dimension identifier string. getAssignedChest compares it against the
            // current level to ignore chests in other dimensions.
            villager.getPersistentData().putString(CHEST_DIMENSION_TAG, level.dimension().identifier().toString());
            PENDING_CHEST_LINKS.remove(player.getUUID());
            player.sendSystemMessage(Component.translatable("neofarmervillagers.message.link_success"));
            event.setCancellationResult(InteractionResult.SUCCESS);
            event.setCanceled(true);
        }

        // Main farmer AI tick, handled after the entity tick.
        // It runs only every 5 ticks.
        @SubscribeEvent
        public static void afterEntityTick(EntityTickEvent.Post event) {
            // Same check from two angles: first we verify it is a Villager, then bind it to the villager variable.
            if (!(event.getEntity() instanceof Villager villager)
                    || villager.level().isClientSide()
                    || villager.tickCount % 5 != 0
                    || !villager.getVillagerData().profession().is(VillagerProfession.FARMER)) {
                return;
            }

            // On the server side the entity level is a ServerLevel.
            ServerLevel level = (ServerLevel) villager.level();
            SimpleContainer inventory = villager.getInventory();
            // Farmland is recorded before searching, so that dirt tilled earlier can later be
            // recognised and repaired.
            rememberFarmland(level, villager.blockPosition());
            // ChestTarget represents the linked chest: its position, its cached access tile and its container
            ChestTarget chest = getAssignedChest(level, villager);
            BlockPos matureCrop = findMatureCrop(level, villager.blockPosition());
            BlockPos fieldTask = findFieldTask(level, villager, inventory);
            // Keep up to SEED_RESERVE seeds when fieldwork is available; reclaim every seed if there is no work left.
            int seedReserve = fieldTask == null && matureCrop == null ? 0 : SEED_RESERVE;
            // When the reserve is 0, every inventory stack counts as depositable.
            // Full inventories are deposited too.
            boolean inventoryFull = isInventoryFull(inventory);
            // Harvest is only stored when no ripe crop is waiting, unless the inventory is full.
            boolean shouldDeposit = inventoryFull || matureCrop == null && hasHarvestToStore(inventory, seedReserve);

            // The deposit branch is taken only when the chest can take at least one surplus item.
            // Otherwise a full chest would hold the farmer at the chest forever and block
            // harvesting.
            if (chest != null && shouldDeposit && chestCanAcceptHarvest(inventory, chest.container(), seedReserve)) {
                if (isAtChestAccess(villager, chest)) {
                    stopAndLookAtChest(villager, chest.pos());
                    // Only one item moves per call. Because this handler runs every 5 ticks,
                    // emptying 64 items takes 320 ticks.
                    moveOneHarvestToChest(inventory, chest.container(), seedReserve);
                } else {
                    moveToChestAccess(villager, chest);
                }
                return;
            }

            // A ripe crop is only handled when no storage task applies.
            if (matureCrop != null) {
                // A squared distance of 4.0 means block centres within 2 blocks. The same
                // threshold is used for field tasks.
                if (villager.blockPosition().distSqr(matureCrop) <= 4.0) {
                    level.destroyBlock(matureCrop, true, villager, 3);
                } else {
                    villager.getNavigation().moveTo(matureCrop.getX() + 0.5, matureCrop.getY(), matureCrop.getZ() + 0.5, FARMER_WALK_SPEED);
                }
                return;
            }

            // Refill only when there is fieldwork, no replanting material in the inventory and room to take some.
            if (fieldTask != null && chest != null && !hasPlantingMaterial(inventory) && chestHasPlantingMaterial(chest.container())
                    && canReceivePlantingItem(inventory, chest.container())) {
                if (isAtChestAccess(villager, chest)) {
                    stopAndLookAtChest(villager, chest.pos());
                    transferAllPlantingItems(chest.container(), inventory);
                } else {
                    moveToChestAccess(villager, chest);
                }
                return;
            }

            if (fieldTask != null) {
                if (villager.blockPosition().distSqr(fieldTask) <= 4.0) {
                    // Restore farmland that turned into dirt, then replant one matching seed.
                    repairAndPlant(level, fieldTask, inventory);
                } else {
                    villager.getNavigation().moveTo(fieldTask.getX() + 0.5, fieldTask.getY(), fieldTask.getZ() + 0.5, FARMER_WALK_SPEED);
                }
            }
        }

        // The recorded farmland belongs to the world it was gathered in, and another save opened in
        // the same game session has the same dimension keys.
        @SubscribeEvent
        public static void serverStopped(ServerStoppedEvent event) {
            KNOWN_FARMLAND.clear();
        }
    }

    // Returns true only when every inventory slot already contains a full stack of items.
    private static boolean isInventoryFull(SimpleContainer inventory) {
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            // A partially filled stack or an empty slot counts as not full, so any spare room
            // prevents a forced deposit.
            if (stack.isEmpty() || stack.getCount() < stack.getMaxStackSize()) {
                return false;
            }
        }

        return true;
    }

    // Looks for a fully grown crop near the farmer. First it prioritizes recorded farmland,
    // then it does a smaller scan around the villager to handle crops outside the original field memory.
    private static BlockPos findMatureCrop(ServerLevel level, BlockPos origin) {
        BlockPos closest = null;
        double closestDistance = MAX_FIELD_DISTANCE_SQR;

        // The initial cap of MAX_FIELD_DISTANCE_SQR, combined with keeping the nearest hit,
        // selects the closest ripe crop within 64 blocks.
        for (long farmlandLong : KNOWN_FARMLAND.getOrDefault(level.dimension(), Set.of())) {
            // Crops grow in the square above the recorded farmland.
            BlockPos cropPos = BlockPos.of(farmlandLong).above();
            double distance = origin.distSqr(cropPos);
            if (distance > closestDistance) {
                continue;
            }

            BlockState state = level.getBlockState(cropPos);
            // pattern matching again, we check that state.getBlock() is a CropBlock and store it in the crop variable if valid.
            if (state.getBlock() instanceof CropBlock crop && crop.isMaxAge(state)) {
                closest = cropPos;
                closestDistance = distance;
            }
        }

        // The local box scan runs only when no recorded farmland has a ripe crop. It returns the
        // first match, not the nearest.
        if (closest != null) {
            return closest;
        }

        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = -FARM_RADIUS; x <= FARM_RADIUS; x++) {
            for (int z = -FARM_RADIUS; z <= FARM_RADIUS; z++) {
                // Checks one block below and above the farmer's level, to cover small height
                // differences.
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

    // A record is a compact immutable data type; fields are final, so a chest target cannot change accidentally.
    private record ChestTarget(BlockPos pos, BlockPos accessPos, Container container) {
    }

    // Checks whether the farmer is close enough to the cached safe access point before transferring items.
    private static boolean isAtChestAccess(Villager villager, ChestTarget chest) {
        double accessX = chest.accessPos().getX() + 0.5;
        double accessY = chest.accessPos().getY();
        double accessZ = chest.accessPos().getZ() + 0.5;
        // 2.25 is 1.5 squared, meaning within 1.5 blocks of the centre of the access block.
        return villager.distanceToSqr(accessX, accessY, accessZ) <= 2.25;
    }

    // Stops the farmer and turns its head toward the chest before inventory slots are touched.
    private static void stopAndLookAtChest(Villager villager, BlockPos chestPos) {
        villager.getNavigation().stop();
        // Horizontal motion is zeroed while vertical speed is kept, so a falling farmer still
        // lands.
        villager.setDeltaMovement(0.0, villager.getDeltaMovement().y, 0.0);
        villager.getLookControl().setLookAt(chestPos.getX() + 0.5, chestPos.getY() + 0.5, chestPos.getZ() + 0.5);
    }

    // Sends the farmer to the access block selected during chest linking. The chest itself is only the target.
    private static void moveToChestAccess(Villager villager, ChestTarget chest) {
        villager.getNavigation().moveTo(chest.accessPos().getX() + 0.5, chest.accessPos().getY(), chest.accessPos().getZ() + 0.5, FARMER_WALK_SPEED);
    }

    // Finds the closest safe standing position next to the selected chest.
    private static BlockPos findChestAccessPos(ServerLevel level, BlockPos chestPos, BlockPos preferredOrigin) {
        BlockPos closest = null;
        double closestDistance = Double.MAX_VALUE;

        // Only the four horizontal sides are tried, never above or below the chest.
        for (Direction direction : CHEST_ACCESS_DIRECTIONS) {
            BlockPos candidate = chestPos.relative(direction);
            if (canStandAtChestAccess(level, candidate)) {
                double distance = preferredOrigin.distSqr(candidate);
                // A strict less-than keeps the earliest direction when two sides are equally
                // close.
                if (distance < closestDistance) {
                    closest = candidate.immutable();
                    closestDistance = distance;
                }
            }
        }

        return closest;
    }

    // A safe access position needs non-suffocating space for the feet and the head.
    private static boolean canStandAtChestAccess(ServerLevel level, BlockPos pos) {
        BlockState feet = level.getBlockState(pos);
        BlockState head = level.getBlockState(pos.above());
        // Both the feet block and the head block must be passable for the villager to stand at the
        // spot.
        return !feet.isSuffocating(level, pos) && !head.isSuffocating(level, pos.above());
    }

    // Reads the villager's saved target and returns the exact container instance in the villager's current level.
    private static ChestTarget getAssignedChest(ServerLevel level, Villager villager) {
        CompoundTag data = villager.getPersistentData();
        // A missing dimension string defaults to empty and therefore never matches, so that link
        // is treated as absent.
        if (!data.contains(CHEST_POS_TAG) || !level.dimension().identifier().toString().equals(data.getStringOr(CHEST_DIMENSION_TAG, ""))) {
            return null;
        }

        BlockPos pos = BlockPos.of(data.getLongOr(CHEST_POS_TAG, 0L));
        if (!(level.getBlockState(pos).getBlock() instanceof ChestBlock)) {
            return null;
        }

        // A link without a cached access tag gets one computed relative to the farmer on each
        // call, and it is not saved back.
        BlockPos accessPos = data.contains(CHEST_ACCESS_POS_TAG)
                ? BlockPos.of(data.getLongOr(CHEST_ACCESS_POS_TAG, 0L))
                : findChestAccessPos(level, pos, villager.blockPosition());
        // The cached spot is rechecked on every call. If it is blocked, the chest is treated as
        // unlinked until it clears.
        if (accessPos == null || !canStandAtChestAccess(level, accessPos)) {
            return null;
        }

        BlockEntity blockEntity = level.getBlockEntity(pos);
        // A chest block without a container block entity also yields no target.
        return blockEntity instanceof Container container ? new ChestTarget(pos, accessPos, container) : null;
    }

    // Decides whether any item exceeds the planting reserve and can be stored.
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

    // Moves one harvested item at a time, preserving planting reserves and sending the surplus.
    private static void moveOneHarvestToChest(SimpleContainer inventory, Container chest, int seedReserve) {
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            int reserve = reserveForSlot(inventory, slot, seedReserve);

            if (!stack.isEmpty() && stack.getCount() > reserve) {
                // Inserts a one-item copy so that the villager's stack is shrunk only after the
                // chest has really accepted it.
                ItemStack remainder = insert(chest, stack.copyWithCount(1));
                // If the chest refuses this item, the loop goes on to the next surplus slot
                // instead of stopping.
                if (remainder.isEmpty()) {
                    stack.shrink(1);
                    inventory.setItem(slot, stack);
                    chest.setChanged();
                    return;
                }
            }
        }
    }

    // Evaluates surplus and chest capacity together to prevent looping on full chests or reserved seeds.
    private static boolean chestCanAcceptHarvest(SimpleContainer inventory, Container chest, int seedReserve) {
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (!stack.isEmpty() && stack.getCount() > reserveForSlot(inventory, slot, seedReserve) && canAcceptOne(chest, stack)) {
                return true;
            }
        }

        return false;
    }

    // Checks whether a container has at least one empty slot or a compatible stack that can receive this item.
    private static boolean canAcceptOne(Container chest, ItemStack stack) {
        for (int slot = 0; slot < chest.getContainerSize(); slot++) {
            if (chest.canPlaceItem(slot, stack)) {
                ItemStack existing = chest.getItem(slot);
                if (existing.isEmpty()) {
                    return true;
                }

                if (ItemStack.isSameItemSameComponents(existing, stack)
                        && existing.getCount() < Math.min(existing.getMaxStackSize(), chest.getMaxStackSize())) {
                    return true;
                }
            }
        }

        return false;
    }

    // Checks whether the selected chest contains any item that this mod can immediately replant.
    private static boolean chestHasPlantingMaterial(Container chest) {
        for (int slot = 0; slot < chest.getContainerSize(); slot++) {
            if (PLANTABLES.containsKey(chest.getItem(slot).getItem())) {
                return true;
            }
        }

        return false;
    }

    // Copies as many plantable stacks as possible from the chest into the villager, removing only moved items.
    private static boolean transferAllPlantingItems(Container chest, SimpleContainer inventory) {
        boolean movedAny = false;

        for (int slot = 0; slot < chest.getContainerSize(); slot++) {
            ItemStack stack = chest.getItem(slot);
            if (stack.isEmpty() || !PLANTABLES.containsKey(stack.getItem())) {
                continue;
            }

            int before = stack.getCount();
            // Inserts a copy and then measures what remained, so the chest loses exactly the
            // number of items that fit. A full inventory moves nothing and leaves the chest
            // unchanged.
            ItemStack remainder = insert(inventory, stack.copy());
            int moved = before - remainder.getCount();
            if (moved > 0) {
                // removeItem is applied to the live chest slot after the copy was inserted. The
                // order keeps items from being duplicated or lost.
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

    // Checks whether the villager can store at least one plantable item currently available in the chest.
    private static boolean canReceivePlantingItem(SimpleContainer inventory, Container chest) {
        for (int slot = 0; slot < chest.getContainerSize(); slot++) {
            ItemStack candidate = chest.getItem(slot);
            if (!candidate.isEmpty() && PLANTABLES.containsKey(candidate.getItem()) && canReceiveOne(inventory, candidate)) {
                return true;
            }
        }

        return false;
    }

    // Checks whether the villager inventory has an empty slot or a compatible stack with remaining capacity.
    private static boolean canReceiveOne(SimpleContainer inventory, ItemStack stack) {
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack existing = inventory.getItem(slot);
            if (existing.isEmpty()) {
                return true;
            }

            // The villager inventory's canPlaceItem is not consulted here, unlike the chest
            // checks.
            if (ItemStack.isSameItemSameComponents(existing, stack) && existing.getCount() < existing.getMaxStackSize()) {
                return true;
            }
        }

        return false;
    }

    // Returns how many items of this slot stay reserved; plantables in earlier slots fill the reserve first
    // and non-plantable items are never reserved.
    private static int reserveForSlot(SimpleContainer inventory, int targetSlot, int seedReserve) {
        ItemStack target = inventory.getItem(targetSlot);
        // Non-plantable items, and empty stacks of air, always report a reserve of 0.
        if (!PLANTABLES.containsKey(target.getItem())) {
            return 0;
        }

        int alreadyReserved = 0;
        for (int slot = 0; slot < targetSlot; slot++) {
            ItemStack stack = inventory.getItem(slot);
            // Counts every plantable type together, so seeds of one crop can use up the reserve
            // for another.
            if (PLANTABLES.containsKey(stack.getItem())) {
                alreadyReserved += stack.getCount();
            }
        }

        // Example: with a reserve of 16, slot 0 holding 10 wheat seeds and slot 1 holding 20
        // carrots, slot 1 reserves 16 - 10 = 6, so 14 carrots are surplus. Slots after the reserve
        // is filled reserve 0.
        return Math.max(0, seedReserve - alreadyReserved);
    }

    // Moves items into a container in two passes: fill compatible stacks first, then use remaining empty slots.
    // The returned stack contains whatever did not fit anywhere.
    private static ItemStack insert(Container destination, ItemStack stack) {
        for (int slot = 0; slot < destination.getContainerSize() && !stack.isEmpty(); slot++) {
            // Respect per-slot input predicates.
            if (!destination.canPlaceItem(slot, stack)) {
                continue;
            }

            ItemStack existing = destination.getItem(slot);
            if (!existing.isEmpty() && ItemStack.isSameItemSameComponents(existing, stack)) {
                // Capacity is capped by both the item's own stack size and the container's limit.
                // For example, a 64-stack item in a container limited to 16 has 16 - count free
                // space.
                int space = Math.min(existing.getMaxStackSize(), destination.getMaxStackSize()) - existing.getCount();
                if (space > 0) {
                    // split removes the moved amount from the incoming stack, so the loop
                    // condition sees the reduced remainder.
                    existing.grow(stack.split(space).getCount());
                }
            }
        }

        // The second pass runs only after all matching stacks are topped up, which avoids
        // splitting items into new slots unnecessarily.
        for (int slot = 0; slot < destination.getContainerSize() && !stack.isEmpty(); slot++) {
            // Keep the container's capacity and item restrictions authoritative for empty slots.
            if (!destination.canPlaceItem(slot, stack)) {
                continue;
            }

            ItemStack existing = destination.getItem(slot);
            if (existing.isEmpty()) {
                // A single empty slot takes at most one capped stack, and any remainder continues
                // to the next empty slot.
                int moved = Math.min(stack.getCount(), Math.min(stack.getMaxStackSize(), destination.getMaxStackSize()));
                destination.setItem(slot, stack.split(moved));
            }
        }

        // The returned stack is the same object that was passed in, reduced by what was placed. An
        // empty result means everything fit.
        return stack;
    }

    // Finds the next field task near the farmer. Recorded farmland within 64 blocks is checked first,
    // then a small area around the farmer is scanned.
    private static BlockPos findFieldTask(ServerLevel level, Villager villager, SimpleContainer inventory) {
        boolean canPlant = hasPlantingMaterial(inventory);
        BlockPos origin = villager.blockPosition();
        BlockPos closest = null;
        double closestDistance = MAX_FIELD_DISTANCE_SQR;

        // Uses the same nearest-within-64-blocks selection as findMatureCrop, applied to empty
        // field squares.
        for (long farmlandLong : KNOWN_FARMLAND.getOrDefault(level.dimension(), Set.of())) {
            BlockPos cropPos = BlockPos.of(farmlandLong).above();
            double distance = origin.distSqr(cropPos);
            if (distance > closestDistance) {
                continue;
            }

            BlockPos task = findFieldTaskAt(level, cropPos, canPlant);
            if (task != null) {
                closest = task;
                closestDistance = distance;
            }
        }

        if (closest != null) {
            return closest;
        }

        BlockPos.MutableBlockPos cropPos = new BlockPos.MutableBlockPos();
        for (int x = -FARM_RADIUS; x <= FARM_RADIUS; x++) {
            for (int z = -FARM_RADIUS; z <= FARM_RADIUS; z++) {
                // Checks the farmer's level first, then one above, then one below. Within each
                // column the first hit wins.
                cropPos.set(origin.getX() + x, origin.getY(), origin.getZ() + z);
                BlockPos task = findFieldTaskAt(level, cropPos, canPlant);
                if (task != null) {
                    return task;
                }

                task = findFieldTaskAt(level, cropPos.above(), canPlant);
                if (task != null) {
                    return task;
                }

                task = findFieldTaskAt(level, cropPos.below(), canPlant);
                if (task != null) {
                    return task;
                }
            }
        }

        return null;
    }

    // Checks one crop position and returns null unless it has work this farmer may perform.
    private static BlockPos findFieldTaskAt(ServerLevel level, BlockPos cropPos, boolean canPlant) {
        // Only empty air squares count as tasks. An existing crop of any age is left alone.
        if (!level.getBlockState(cropPos).isAir()) {
            return null;
        }

        BlockState soil = level.getBlockState(cropPos.below());
        // A dirt layer under open air is enough for repair; future seed validity is checked later.
        if (soil.is(Blocks.DIRT) && wasFarmland(level, cropPos.below())) {
            return cropPos.immutable();
        }

        // Bare farmland is a task only while the farmer carries something to plant.
        return canPlant && soil.is(Blocks.FARMLAND) ? cropPos.immutable() : null;
    }

    // Checks whether the inventory contains at least one plantable seed/material item known by the mod.
    private static boolean hasPlantingMaterial(SimpleContainer inventory) {
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            if (PLANTABLES.containsKey(inventory.getItem(slot).getItem())) {
                return true;
            }
        }

        return false;
    }

    // Restricts repair/planting to an empty tile over farmland, or over dirt that was recorded as farmland.
    private static boolean isRepairableFieldSquare(ServerLevel level, BlockPos cropPos) {
        if (!level.getBlockState(cropPos).isAir()) {
            return false;
        }

        BlockPos soilPos = cropPos.below();
        BlockState soil = level.getBlockState(soilPos);
        // Precedence reads as farmland || (dirt && recorded). This must stay in line with
        // findFieldTaskAt, or the farmer walks to squares it then refuses.
        return soil.is(Blocks.FARMLAND) || soil.is(Blocks.DIRT) && wasFarmland(level, soilPos);
    }

    // Turns a former farm tile back into farmland, then consumes one compatible seed.
    private static void repairAndPlant(ServerLevel level, BlockPos cropPos, SimpleContainer inventory) {
        // The square is rechecked because the world may have changed between choosing the task and
        // arriving.
        if (!isRepairableFieldSquare(level, cropPos)) {
            return;
        }

        BlockPos soilPos = cropPos.below();
        BlockState soil = level.getBlockState(soilPos);
        if (soil.is(Blocks.DIRT)) {
            // The dirt is tilled before the survival check, since crops need farmland beneath them
            // to survive. The farmland stays even if no seed can be planted.
            level.setBlockAndUpdate(soilPos, Blocks.FARMLAND.defaultBlockState());
        }

        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack seed = inventory.getItem(slot);
            Block crop = PLANTABLES.get(seed.getItem());
            // A null result means the item is not plantable. The slot is also skipped when it is
            // empty.
            if (crop == null || seed.isEmpty()) {
                continue;
            }

            // Ask vanilla whether this crop may survive here before consuming inventory items.
            BlockState cropState = crop.defaultBlockState();
            if (!cropState.canSurvive(level, cropPos)) {
                continue;
            }

            level.setBlockAndUpdate(cropPos, cropState);
            seed.shrink(1);
            inventory.setItem(slot, seed);
            return;
        }
    }

    // Scans a small box around the farmer and stores real farmland positions per dimension.
    private static void rememberFarmland(ServerLevel level, BlockPos origin) {
        Set<Long> farmland = KNOWN_FARMLAND.computeIfAbsent(level.dimension(), ignored -> new HashSet<>());
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

        for (int x = -FARM_RADIUS; x <= FARM_RADIUS; x++) {
            for (int z = -FARM_RADIUS; z <= FARM_RADIUS; z++) {
                // y -2 reaches the soil under a farmer who is standing in a crop square one block
                // higher.
                for (int y = -2; y <= 1; y++) {
                    cursor.set(origin.getX() + x, origin.getY() + y, origin.getZ() + z);
                    if (level.getBlockState(cursor).is(Blocks.FARMLAND)) {
                        farmland.add(cursor.asLong());
                    }
                }
            }
        }
    }

    // Checks the farmland memory of this level's dimension only.
    private static boolean wasFarmland(ServerLevel level, BlockPos pos) {
        return KNOWN_FARMLAND.getOrDefault(level.dimension(), Set.of()).contains(pos.asLong());
    }
}
