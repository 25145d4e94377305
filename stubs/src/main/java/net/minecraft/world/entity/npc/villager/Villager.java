// Stand-in for the game, which no registry here serves: a villager, in the newer generation of the game's API.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.level.Level;

public class Villager extends AbstractVillager {
    private final VillagerData villagerData;

    public Villager(Level level, ResourceKey<VillagerProfession> profession) {
        super(level);
        villagerData = new VillagerData(new Holder<>(profession));
    }

    public VillagerData getVillagerData() {
        return villagerData;
    }
}
