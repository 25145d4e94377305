// Stand-in for the game, which no registry here serves: a villager's data, in the older generation of the game's API.
package net.minecraft.world.entity.npc;

public final class VillagerData {
    private final VillagerProfession profession;

    public VillagerData(VillagerProfession profession) {
        this.profession = profession;
    }

    public VillagerProfession getProfession() {
        return profession;
    }
}
