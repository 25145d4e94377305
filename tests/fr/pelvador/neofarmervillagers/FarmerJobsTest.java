/*
 * Each test here builds a FarmScene in a dimension of its own, acts through it and then checks
 * what came of it: the blocks, the dropped items, the chest and inventory contents, the player's
 * messages and the farmer's persistent data. Subclasses supply villager, so every test runs once
 * for each subclass. JUnit runs the inherited @BeforeAll load for each subclass before its tests.
 * Messages are compared through text, so a missing lang entry fails the test instead of matching
 * the raw key.
 */
package fr.pelvador.neofarmervillagers;

import static fr.pelvador.neofarmervillagers.FarmScene.count;
import static fr.pelvador.neofarmervillagers.FarmScene.square;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.locale.Language;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The jobs that both parts do alike, driven only as the game would: the host loads the mod, the
 * player's clicks are posted on the game bus and the level ticks. Each part's test class extends
 * this one with the villagers of its generation and the jobs in which the two parts differ.
 */
abstract class FarmerJobsTest {
    /**
     * The square next to the chest at (2, 1, 3) on the player's side, z = 4, which a successful
     * link records as the farmer's access square.
     */
    static final BlockPos ACCESS = new BlockPos(2, 1, 4);
    /**
     * Persistent-data keys under which a link stores the chest's position and the access square's
     * position as packed longs, read back here with BlockPos.of.
     */
    static final String CHEST_POS = "neofarmervillagers.chest_pos";
    static final String ACCESS_POS = "neofarmervillagers.chest_access_pos";

    @BeforeAll
    static void loadMod() throws ReflectiveOperationException {
        ModLoader.load(NeoFarmerVillagers.class);
    }

    /** A villager of this part's generation: a farmer, or else a librarian. */
    abstract AbstractVillager villager(Level level, boolean farmer);

    /** The text the player reads for neofarmervillagers.message.name, which the lang file must hold. */
    static String text(String name) {
        // The game's Language returns a key it lacks unchanged, so this inequality proves the
        // entry exists and that the expected text is not the raw key.
        String key = "neofarmervillagers.message." + name;
        assertNotEquals(key, Language.getOrDefault(key));
        return Language.getOrDefault(key);
    }

    FarmScene scene(String name) {
        return new FarmScene(name, level -> villager(level, true));
    }

    /** A field whose squares all hold unripe wheat, so that it holds no work. */
    FarmScene grownScene(String name) {
        FarmScene scene = scene(name);
        for (int x = 0; x < 5; x++) {
            // Age 1 of wheat's 7 is unripe, so nothing can be harvested, and every square is
            // planted, so nothing can be sown.
            scene.crop(x, Blocks.WHEAT, 1);
        }
        return scene;
    }

    /** A linked farmer with two wheat to store, whose chest's access square is walled up. */
    FarmScene blockedAccessScene(String name) {
        FarmScene scene = grownScene(name).link();
        // Stone is placed after linking, so the recorded access square stays (2, 1, 4) while a
        // suffocating block fills it.
        scene.level.setBlockAndUpdate(ACCESS, Blocks.STONE.defaultBlockState());
        scene.carry(new ItemStack(Items.WHEAT, 2));
        return scene;
    }

    @Test
    void loadRegistersFarmerEvents() {
        FarmScene scene = scene("load");
        // A cancelled click shows that the mod's listener is on the game bus, which only load put
        // there.
        assertTrue(scene.click(scene.farmer).isCanceled());
    }

    @Test
    void selectFarmer() {
        FarmScene scene = scene("select");
        AbstractVillager librarian = scene.add(villager(scene.level, false), 1.5D, 1.0D, 1.5D);
        // Each click here fails one condition for selecting: a librarian, the off hand, not
        // sneaking, and wheat instead of a stick; none is cancelled and none sends a message.
        assertFalse(scene.click(librarian).isCanceled());
        assertFalse(FarmScene.click(scene.player, InteractionHand.OFF_HAND, scene.farmer).isCanceled());
        scene.player.setShiftKeyDown(false);
        assertFalse(scene.click(scene.farmer).isCanceled());
        scene.player.setShiftKeyDown(true);
        scene.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.WHEAT, 1));
        assertFalse(scene.click(scene.farmer).isCanceled());
        assertEquals(List.of(), scene.messages());

        scene.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STICK, 1));
        // A second farmer shows that a new selection replaces the earlier one: each click sends
        // select_farmer, but the chest goes only to the second farmer.
        AbstractVillager second = scene.add(villager(scene.level, true), 3.5D, 1.0D, 1.5D);
        PlayerInteractEvent.EntityInteract click = scene.click(scene.farmer);
        assertTrue(click.isCanceled());
        assertEquals(InteractionResult.SUCCESS, click.getCancellationResult());
        scene.click(second);
        scene.clickBlock(FarmScene.CHEST);
        assertEquals(List.of(text("select_farmer"), text("select_farmer"), text("link_success")), scene.messages());
        assertFalse(scene.farmer.getPersistentData().contains(CHEST_POS));
        assertTrue(second.getPersistentData().contains(CHEST_POS));
    }

    @Test
    void linkChest() {
        FarmScene scene = scene("link");
        scene.click(scene.farmer);
        // A block that is not a chest gets must_be_chest and is not cancelled, and the farmer
        // stays selected, since the next chest click links without a new selection.
        assertFalse(scene.clickBlock(square(0).below()).isCanceled());
        PlayerInteractEvent.RightClickBlock link = scene.clickBlock(FarmScene.CHEST);
        assertTrue(link.isCanceled());
        assertEquals(InteractionResult.SUCCESS, link.getCancellationResult());
        CompoundTag data = scene.farmer.getPersistentData();
        assertEquals(FarmScene.CHEST, BlockPos.of(data.getLong(CHEST_POS)));
        assertEquals(ACCESS, BlockPos.of(data.getLong(ACCESS_POS)));
        // The dimension is stored as the scene's key, which is farm: followed by the scene name.
        assertEquals("farm:link", data.getString("neofarmervillagers.chest_dimension"));

        FarmScene walled = scene("walled");
        // Stone fills three sides of the chest at foot height, and the fourth side at head height
        // (1, 2, 3) above an open (1, 1, 3); the test expects chest_no_access.
        for (BlockPos side : List.of(ACCESS, new BlockPos(2, 1, 2), new BlockPos(1, 2, 3), new BlockPos(3, 1, 3))) {
            walled.level.setBlockAndUpdate(side, Blocks.STONE.defaultBlockState());
        }
        walled.click(walled.farmer);
        walled.clickBlock(FarmScene.CHEST);
        // Once the access square is cleared, the next click links, with the farmer still selected
        // from before the failure.
        walled.level.setBlockAndUpdate(ACCESS, Blocks.AIR.defaultBlockState());
        assertTrue(walled.clickBlock(FarmScene.CHEST).isCanceled());

        walled.click(walled.farmer);
        // After the selected farmer is discarded, the two chest clicks bring just one message,
        // farmer_not_loaded; message 3, from selecting again, is not checked.
        walled.farmer.discard();
        walled.clickBlock(FarmScene.CHEST);
        walled.clickBlock(FarmScene.CHEST);
        assertEquals(List.of(text("select_farmer"), text("must_be_chest"), text("link_success")), scene.messages());
        List<String> messages = walled.messages();
        assertEquals(List.of(text("select_farmer"), text("chest_no_access"), text("link_success")), messages.subList(0, 3));
        assertEquals(List.of(text("farmer_not_loaded")), messages.subList(4, messages.size()));
    }

    @Test
    void harvestRipeCrop() {
        // Ripe wheat (age 7) stands at square 2 and unripe carrots (age 3 of 7) at square 1; the
        // farmer is unlinked and carries nothing.
        FarmScene scene = scene("harvest").crop(2, Blocks.WHEAT, 7).crop(1, Blocks.CARROTS, 3);
        scene.run(5);
        assertTrue(scene.level.getBlockState(square(2)).isAir());
        // Ripe wheat drops one wheat and then one seed, in that order, and the carrots at age 3
        // stay as they are.
        assertEquals(List.of("1 wheat", "1 wheat_seeds"), scene.drops().stream().map(drop -> drop.getItem().toString()).toList());
        assertEquals(Blocks.CARROTS.getStateForAge(3).toString(), scene.level.getBlockState(square(1)).toString());
    }

    @Test
    void retillDirtThatWasFarmland() {
        FarmScene scene = grownScene("retill");
        scene.level.setBlockAndUpdate(square(2), Blocks.AIR.defaultBlockState());
        // Ticking before the trample lets the farmer see farmland under the empty square first, as
        // in the example; the dirt it finds later is what it retills.
        scene.run(5);
        scene.trample(2);
        scene.carry(new ItemStack(Items.WHEAT_SEEDS, 3));
        assertTrue(scene.runUntil(() -> scene.level.getBlockState(square(2)).is(Blocks.WHEAT), 100));
        assertTrue(scene.level.getBlockState(square(2).below()).is(Blocks.FARMLAND));
        // Three seeds minus the one planted leaves 2.
        assertEquals(2, count(scene.farmer.getInventory(), Items.WHEAT_SEEDS));
    }

    /**
     * A ripe beetroot is harvested and its drops are taken by someone else: its square stays work
     * that the farmer can't do, so 16 planting items, counted across slots, stay with it; once the
     * square is planted there is no work left and nothing is kept.
     */
    @Test
    void depositSurplus() {
        FarmScene scene = grownScene("deposit").crop(2, Blocks.BEETROOTS, 3).link();
        scene.carry(new ItemStack(Items.WHEAT_SEEDS, 10), new ItemStack(Items.CARROT, 20), new ItemStack(Items.WHEAT, 5));
        scene.run(5);
        scene.drops().forEach(ItemEntity::discard);
        Container chest = scene.chest();
        // Items go in one at a time: five ticks after the first carrot arrives, exactly one more
        // has.
        assertTrue(scene.runUntil(() -> count(chest, Items.CARROT) == 1, 100));
        scene.run(5);
        assertEquals(2, count(chest, Items.CARROT));
        assertTrue(scene.runUntil(() -> count(chest, Items.WHEAT) == 5, 200));
        // 20 carrots minus the 6 kept gives 14 stored, and the 6 carrots with the 10 seeds make
        // the 16 planting items kept, while all 5 wheat go into the chest.
        assertEquals(14, count(chest, Items.CARROT));
        assertEquals("[10 wheat_seeds, 6 carrot]", scene.farmer.getInventory().toString());

        scene.crop(2, Blocks.BEETROOTS, 0);
        assertTrue(scene.runUntil(() -> scene.farmer.getInventory().toString().equals("[]"), 200));
        // The last 6 carrots join the slot already holding 14, making 20, so the slot order
        // follows the order in which each item first reached the chest.
        assertEquals("[20 carrot, 5 wheat, 10 wheat_seeds]", chest.toString());
    }

    @Test
    void restockFromChest() {
        FarmScene scene = grownScene("restock").link();
        scene.level.setBlockAndUpdate(square(2), Blocks.AIR.defaultBlockState());
        // The chest holds three wheat, a full stack of 64 seeds and 5 more seeds, in three slots.
        scene.chest().setItem(0, new ItemStack(Items.WHEAT, 3));
        scene.chest().setItem(1, new ItemStack(Items.WHEAT_SEEDS, 64));
        scene.chest().setItem(2, new ItemStack(Items.WHEAT_SEEDS, 5));
        scene.run(5);
        scene.trample(2);
        assertTrue(scene.runUntil(() -> count(scene.chest(), Items.WHEAT_SEEDS) == 0, 100));
        // The farmer takes all 69 seeds and leaves the wheat, and the two seed stacks stay apart
        // in its inventory, since 64 is the stack limit.
        assertEquals("[3 wheat]", scene.chest().toString());
        assertEquals("[64 wheat_seeds, 5 wheat_seeds]", scene.farmer.getInventory().toString());
        // The 600-tick limit leaves time to retill the trampled dirt and then plant.
        assertTrue(scene.runUntil(() -> scene.level.getBlockState(square(2)).is(Blocks.WHEAT), 600));
    }

    /**
     * The chest takes what fits under the stack limit and no more, and a farmer that has gone to
     * another dimension ignores its link there.
     */
    @Test
    void chestRules() {
        FarmScene scene = grownScene("rules").link();
        // 26 full stacks of sticks and 63 wheat leave room for exactly one wheat in the 27 slots:
        // 5 carried, 1 stored, 4 kept.
        for (int slot = 0; slot < 26; slot++) {
            scene.chest().setItem(slot, new ItemStack(Items.STICK, 64));
        }
        scene.chest().setItem(26, new ItemStack(Items.WHEAT, 63));
        scene.carry(new ItemStack(Items.WHEAT, 5));
        scene.run(100);
        assertEquals(64, count(scene.chest(), Items.WHEAT));
        assertEquals("[4 wheat]", scene.farmer.getInventory().toString());

        FarmScene elsewhere = grownScene("elsewhere");
        // The other scene's chest stands at the same (2, 1, 3), so only the stored dimension,
        // farm:rules against farm:elsewhere, separates them; the farmer neither stores anything
        // nor moves.
        scene.farmer.setLevel(elsewhere.level);
        Vec3 before = scene.farmer.position();
        elsewhere.run(100);
        assertEquals("[]", elsewhere.chest().toString());
        assertEquals(before, scene.farmer.position());
    }
}
