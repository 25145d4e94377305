// Stand-in for the game, which no registry here serves: what villagers of both generations share: a mob with an 8-slot inventory.
package net.minecraft.world.entity.npc;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class AbstractVillager extends Mob {
    private final SimpleContainer inventory = new SimpleContainer(8);

    public AbstractVillager(Level level) {
        super(level);
    }

    public SimpleContainer getInventory() {
        return inventory;
    }
}
