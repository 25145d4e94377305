// Stand-in for the game, which no registry here serves: the server side of a dimension, which ticks its entities.
package net.minecraft.server.level;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

public class ServerLevel extends Level {
    public ServerLevel(ResourceKey<Level> dimension) {
        super(dimension, false);
    }

    /** One game tick: each entity still here takes its step, then the loader posts its tick event. */
    public void tick() {
        for (Entity entity : getAllEntities()) {
            if (!entity.isRemoved()) {
                entity.tick();
                // Only Post is posted here; the game also posts Pre.
                NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(entity));
            }
        }
    }
}
