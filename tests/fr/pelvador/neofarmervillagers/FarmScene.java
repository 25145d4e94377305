package fr.pelvador.neofarmervillagers;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.stream.Collectors;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.phys.AABB;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * A small farm in a level of the host stand-in, shared by both parts' examples and tests: five
 * farmland squares at x = 0..4, z = 0, y = 0 with their crop squares above, a chest at (2, 1, 3),
 * a farmer villager at (2, 1, 1) and a sneaking player holding a stick at (2, 1, 5). Each scene
 * has a dimension of its own, since the mod keeps its field memory per dimension.
 */
public final class FarmScene {
    /**
     * The tests take (2, 1, 4), between this chest and the player at (2, 1, 5), as the chest's
     * access square.
     */
    public static final BlockPos CHEST = new BlockPos(2, 1, 3);

    public final ServerLevel level;
    public final Player player;
    public final AbstractVillager farmer;

    public FarmScene(String name, Function<Level, AbstractVillager> newFarmer) {
        // Scenes given the same name share one dimension key, "farm:" plus the name, and so share
        // the mod's field memory.
        level = new ServerLevel(ResourceKey.create("farm:" + name));
        for (int x = 0; x < 5; x++) {
            // Farmland lies at y = 0 so that each crop square at y = 1 stands on it.
            level.setBlockAndUpdate(square(x).below(), Blocks.FARMLAND.defaultBlockState());
        }
        level.setBlockAndUpdate(CHEST, Blocks.CHEST.defaultBlockState());
        player = player(level);
        // The .5 offsets put the farmer at the centre of square (2, 1, 1), next to the field's row
        // at z = 0.
        farmer = add(newFarmer.apply(level), 2.5D, 1.0D, 1.5D);
    }

    /** A sneaking player holding a stick in its main hand, standing at (2, 1, 5). */
    public static Player player(Level level) {
        Player player = new Player(level);
        player.setPos(2.5D, 1.0D, 5.5D);
        // The tests show that only a sneaking player with a stick in the main hand selects a
        // farmer; other clicks pass.
        player.setShiftKeyDown(true);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STICK, 1));
        return player;
    }

    public <T extends Entity> T add(T entity, double x, double y, double z) {
        // The position is set before the entity joins the level, so the level never holds it at
        // its old position.
        entity.setPos(x, y, z);
        level.addFreshEntity(entity);
        return entity;
    }

    /** The crop square of the field's square x. */
    public static BlockPos square(int x) {
        return new BlockPos(x, 1, 0);
    }

    public FarmScene crop(int x, CropBlock crop, int age) {
        level.setBlockAndUpdate(square(x), crop.getStateForAge(age));
        return this;
    }

    /** The farmland of square x turns to dirt, as under a player's feet. */
    public void trample(int x) {
        level.setBlockAndUpdate(square(x).below(), Blocks.DIRT.defaultBlockState());
    }

    public void carry(ItemStack... stacks) {
        // Fills slots from 0 in the given order and leaves the slots after them as they were.
        for (int slot = 0; slot < stacks.length; slot++) {
            farmer.getInventory().setItem(slot, stacks[slot]);
        }
    }

    public static PlayerInteractEvent.EntityInteract click(Player player, InteractionHand hand, Entity target) {
        // post returns the same event, so callers can read isCanceled and the cancellation result
        // the listeners left.
        return NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, hand, target));
    }

    public PlayerInteractEvent.EntityInteract click(Entity target) {
        return click(player, InteractionHand.MAIN_HAND, target);
    }

    public static PlayerInteractEvent.RightClickBlock clickBlock(Player player, BlockPos pos) {
        return NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, pos));
    }

    public PlayerInteractEvent.RightClickBlock clickBlock(BlockPos pos) {
        return clickBlock(player, pos);
    }

    /** The player selects the farmer, then links the chest. */
    public FarmScene link() {
        // The order matters: the block click links the chest to the farmer selected last.
        click(farmer);
        clickBlock(CHEST);
        return this;
    }

    public void run(int ticks) {
        for (int tick = 0; tick < ticks; tick++) {
            level.tick();
        }
    }

    /** Ticks until done holds, at most maxTicks; tells whether it came to hold. */
    public boolean runUntil(BooleanSupplier done, int maxTicks) {
        // done is checked before each tick, so no tick runs if it already holds.
        for (int tick = 0; tick < maxTicks && !done.getAsBoolean(); tick++) {
            level.tick();
        }
        return done.getAsBoolean();
    }

    public Container chest() {
        // The cast assumes the chest block still stands at CHEST; any other block makes this null
        // or fail.
        return (Container) level.getBlockEntity(CHEST);
    }

    public static int count(Container container, Item item) {
        int count = 0;
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            // Sums across slots, so stacks of 64 and 5 wheat seeds count as 69.
            count += container.getItem(slot).is(item) ? container.getItem(slot).getCount() : 0;
        }
        return count;
    }

    public List<ItemEntity> drops() {
        // The box spans -16..16 on each axis and holds the whole field, so every drop near it is
        // found.
        return level.getEntitiesOfClass(ItemEntity.class, new AABB(-16, -16, -16, 16, 16, 16));
    }

    public List<String> messages() {
        return player.getReceivedMessages().stream().map(Component::getString).collect(Collectors.toList());
    }

    public String field() {
        StringBuilder field = new StringBuilder();
        for (int x = 0; x < 5; x++) {
            // Reads like "wheat(age 7) on farmland | air on farmland", one entry per square x =
            // 0..4.
            field.append(x == 0 ? "" : " | ").append(level.getBlockState(square(x))).append(" on ")
                    .append(level.getBlockState(square(x).below()));
        }
        return field.toString();
    }

    /**
     * The example each part starts: the host loads the mod; a field with ripe wheat and ripe
     * carrots and one empty square; the player links the chest; after the farmer's first look at
     * its field the empty square is trampled to dirt; then the farmer works.
     */
    public static void example(Function<Level, AbstractVillager> newFarmer, ItemStack... carried) throws ReflectiveOperationException {
        ModLoader.load(NeoFarmerVillagers.class);
        FarmScene scene = new FarmScene("example", newFarmer)
                .crop(0, Blocks.WHEAT, 7).crop(1, Blocks.WHEAT, 7).crop(3, Blocks.CARROTS, 7).crop(4, Blocks.CARROTS, 7);
        scene.carry(carried);
        scene.link();
        System.out.println("Field:   " + scene.field());
        System.out.println("Farmer carries " + scene.farmer.getInventory());
        // Five ticks are enough for the farmer's first look at the field, as the tests also rely
        // on.
        scene.run(5);
        // Square 2 was seen as farmland on that first look, so the farmer can retill it.
        scene.trample(2);
        System.out.println("Square 2 trampled to dirt after the farmer's first look at its field.");
        scene.run(600);
        System.out.println("The player read:");
        scene.messages().forEach(message -> System.out.println("  " + message));
        // 5 ticks before the trampling plus 600 after make 605.
        System.out.println("After 605 ticks:");
        System.out.println("Field:   " + scene.field());
        System.out.println("Farmer carries " + scene.farmer.getInventory());
        System.out.println("Chest holds " + scene.chest());
    }
}
