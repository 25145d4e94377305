/*
 * Runs the farmer-job tests inherited from FarmerJobsTest against the older villager API and adds
 * the checks in which this API differs. Each test builds a FarmScene, ticks it with run or
 * runUntil, and then asserts on the level's blocks, the farmer's inventory, the chest, the
 * player's messages or the farmer's persistent data.
 */
package fr.pelvador.neofarmervillagers;

import static fr.pelvador.neofarmervillagers.FarmScene.count;
import static fr.pelvador.neofarmervillagers.FarmScene.square;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.Test;

/** Part 001: the shared jobs, and those in which this generation differs. */
class NeoFarmerVillagersTest extends FarmerJobsTest {
    /** A crop from another mod, outside the mod's table of vanilla seeds. */
    static final CropBlock RICE = new CropBlock("rice", 7, () -> NeoFarmerVillagersTest.RICE_SEED, () -> NeoFarmerVillagersTest.RICE_SEED);
    /**
     * RICE is built first, while this field is still null, which is why RICE gets the seed through
     * suppliers that read the field only when they are called.
     */
    static final Item RICE_SEED = new BlockItem("rice_seed", RICE);

    @Override
    AbstractVillager villager(Level level, boolean farmer) {
        // A non-farmer is made a librarian, so the shared tests get a villager of the same API
        // with another profession.
        return new Villager(level, farmer ? VillagerProfession.FARMER : VillagerProfession.LIBRARIAN);
    }

    @Test
    void selectLinkedFarmerAndClientSide() {
        FarmScene scene = scene("linked").link();
        scene.click(scene.farmer);
        assertEquals(String.format(text("select_farmer_linked"), 2, 1, 3), scene.messages().get(2));

        // The same clicks on a level built with the client flag set: the farmer click and the
        // first chest click are still cancelled with SUCCESS, a second chest click is not, and no
        // message reaches the player.
        Level client = new Level(ResourceKey.create("farm:client"), true);
        client.setBlockAndUpdate(FarmScene.CHEST, Blocks.CHEST.defaultBlockState());
        Player player = FarmScene.player(client);
        PlayerInteractEvent.EntityInteract select = FarmScene.click(player, InteractionHand.MAIN_HAND, scene.farmer);
        assertTrue(select.isCanceled());
        assertEquals(InteractionResult.SUCCESS, select.getCancellationResult());
        assertTrue(FarmScene.clickBlock(player, FarmScene.CHEST).isCanceled());
        assertFalse(FarmScene.clickBlock(player, FarmScene.CHEST).isCanceled());
        assertEquals(List.of(), player.getReceivedMessages());
    }

    @Test
    void collectDrops() {
        FarmScene scene = grownScene("collect");
        SimpleContainer inventory = scene.farmer.getInventory();
        // Seven slots of 64 sticks and 60 wheat in the eighth leave room for only 4 more wheat, as
        // a stack here holds 64, so of the 10 dropped, 6 must stay on the ground and the drop must
        // not be removed.
        for (int slot = 0; slot < 7; slot++) {
            inventory.setItem(slot, new ItemStack(Items.STICK, 64));
        }
        inventory.setItem(7, new ItemStack(Items.WHEAT, 60));
        ItemEntity drop = scene.add(new ItemEntity(scene.level, 0, 0, 0, new ItemStack(Items.WHEAT, 10)), 2.5D, 1.0D, 5.5D);
        scene.run(30);
        assertEquals(64, count(inventory, Items.WHEAT));
        assertEquals(6, drop.getItem().getCount());
        assertFalse(drop.isRemoved());
    }

    /**
     * The harvested square gets its own crop back, a modded one, though wheat seeds come first. A
     * nearer square that remembers a crop no one has is passed over for one the farmer can plant.
     */
    @Test
    void replantRememberedCrop() {
        // After harvesting square 2, the farmer must plant rice there at age 0 even though it
        // carries wheat seeds; the 5 wheat seeds stay untouched beside one rice seed.
        FarmScene scene = grownScene("remembered").crop(2, RICE, 7);
        scene.carry(new ItemStack(Items.WHEAT_SEEDS, 5));
        assertTrue(scene.runUntil(() -> scene.level.getBlockState(square(2)).toString().equals("rice(age 0)"), 100));
        assertEquals("[5 wheat_seeds, 1 rice_seed]", scene.farmer.getInventory().toString());

        FarmScene passedOver = grownScene("passed over").crop(2, Blocks.BEETROOTS, 3);
        // Square 0 is emptied and any drops still lying in the scene after five ticks are
        // discarded, so the farmer holds only the single wheat seed carried next, which must end
        // up on square 0.
        passedOver.level.setBlockAndUpdate(square(0), Blocks.AIR.defaultBlockState());
        passedOver.run(5);
        passedOver.drops().forEach(ItemEntity::discard);
        passedOver.carry(new ItemStack(Items.WHEAT_SEEDS, 1));
        assertTrue(passedOver.runUntil(() -> passedOver.level.getBlockState(square(0)).is(Blocks.WHEAT), 100));
    }

    @Test
    void blockedAccessReplacedAndSaved() {
        FarmScene scene = blockedAccessScene("blocked");
        assertTrue(scene.runUntil(() -> count(scene.chest(), Items.WHEAT) == 2, 200));
        // The access position is kept in the farmer's persistent data as a packed long, so it is
        // read back with BlockPos.of and compared by value.
        assertEquals(new BlockPos(2, 1, 2), BlockPos.of(scene.farmer.getPersistentData().getLong(ACCESS_POS)));
    }
}
