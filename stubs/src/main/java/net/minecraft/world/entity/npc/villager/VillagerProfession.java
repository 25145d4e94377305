// Stand-in for the game, which no registry here serves: a villager's profession, in the newer generation of the game's API, known by its registry key.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.resources.ResourceKey;

public final class VillagerProfession {
    public static final ResourceKey<VillagerProfession> FARMER = ResourceKey.create("farmer");
    public static final ResourceKey<VillagerProfession> LIBRARIAN = ResourceKey.create("librarian");

    private VillagerProfession() {}
}
