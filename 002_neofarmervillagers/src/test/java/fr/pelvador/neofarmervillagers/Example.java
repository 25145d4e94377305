package fr.pelvador.neofarmervillagers;

import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Part 002's example: picking drops up is left to the game's own villager behaviour, so the farmer
 * starts with what it carries.
 */
public final class Example {
    private Example() {}

    public static void main(String[] args) throws ReflectiveOperationException {
        // Here the farmer picks nothing up itself, so it starts with 20 wheat seeds and 6 wheat.
        FarmScene.example(level -> new Villager(level, VillagerProfession.FARMER),
                new ItemStack(Items.WHEAT_SEEDS, 20), new ItemStack(Items.WHEAT, 6));
    }
}
