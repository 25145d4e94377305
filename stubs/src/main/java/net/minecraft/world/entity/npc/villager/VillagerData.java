// Stand-in for the game, which no registry here serves: a villager's data, in the newer generation of the game's API.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.core.Holder;

public record VillagerData(Holder<VillagerProfession> profession) {
}
