// Stand-in for the game, which no registry here serves: a villager, in the older generation of the game's API.
package net.minecraft.world.entity.npc;

import net.minecraft.world.level.Level;

public class Villager extends AbstractVillager {
    private final VillagerData villagerData;

    public Villager(Level level, VillagerProfession profession) {
        super(level);
        villagerData = new VillagerData(profession);
    }

    public VillagerData getVillagerData() {
        return villagerData;
    }
}
