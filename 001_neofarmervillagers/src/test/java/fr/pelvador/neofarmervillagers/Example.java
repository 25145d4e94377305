package fr.pelvador.neofarmervillagers;

import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;

/** Part 001's example: a farmer that starts with an empty inventory and picks its drops up. */
public final class Example {
    private Example() {}

    public static void main(String[] args) throws ReflectiveOperationException {
        // The scene hands over its own level, so the villager is created inside it.
        FarmScene.example(level -> new Villager(level, VillagerProfession.FARMER));
    }
}
