/*
 * Runs the shared farmer-job tests against the newer villager API, where professions are registry
 * keys, and adds two checks for this generation: a farmer stays put beside an empty square until
 * it carries something plantable, and a blocked chest access leaves the chest empty and the farmer
 * unmoved.
 */
package fr.pelvador.neofarmervillagers;

import static fr.pelvador.neofarmervillagers.FarmScene.square;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Part 002: the shared jobs, and those in which this generation differs. */
class NeoFarmerVillagersTest extends FarmerJobsTest {
    @Override
    AbstractVillager villager(Level level, boolean farmer) {
        return new Villager(level, farmer ? VillagerProfession.FARMER : VillagerProfession.LIBRARIAN);
    }

    @Test
    void bareFarmlandIsWorkOnlyWithSeeds() {
        FarmScene scene = grownScene("bare");
        scene.level.setBlockAndUpdate(square(0), Blocks.AIR.defaultBlockState());
        Vec3 before = scene.farmer.position();
        // Fifty ticks with nothing to plant must leave the position exactly as it was; one carrot,
        // an item that places carrots, is then enough for square 0 to be planted.
        scene.run(50);
        assertEquals(before, scene.farmer.position());
        scene.carry(new ItemStack(Items.CARROT, 1));
        assertTrue(scene.runUntil(() -> scene.level.getBlockState(square(0)).is(Blocks.CARROTS), 50));
    }

    @Test
    void blockedAccessLeavesChestUnused() {
        FarmScene scene = blockedAccessScene("blocked");
        Vec3 before = scene.farmer.position();
        scene.run(100);
        // This toString lists only non-empty stacks, so "[]" means every chest slot is empty.
        assertEquals("[]", scene.chest().toString());
        assertEquals(before, scene.farmer.position());
    }
}
