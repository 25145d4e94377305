// Stand-in for the game, which no registry here serves: walking toward a target in a straight line, with no path-finding.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public class PathNavigation {
    /** A villager's movement speed: blocks per tick at a speed modifier of 1. */
    private static final double MOVEMENT_SPEED = 0.5D;

    private final Mob mob;
    private Vec3 target;
    private double speedModifier;

    public PathNavigation(Mob mob) {
        this.mob = mob;
    }

    /**
     * Returns nothing here; the game's moveTo returns whether a path was found.
     */
    public void moveTo(double x, double y, double z, double speedModifier) {
        this.target = new Vec3(x, y, z);
        this.speedModifier = speedModifier;
    }

    public void moveTo(Entity entity, double speedModifier) {
        moveTo(entity.position().x, entity.position().y, entity.position().z, speedModifier);
    }

    public void stop() {
        target = null;
    }

    /** One step toward the target; the step that reaches it ends the walk. */
    public void tick() {
        if (target == null) {
            return;
        }
        Vec3 from = mob.position();
        double distance = Math.sqrt(from.distanceToSqr(target.x, target.y, target.z));
        double step = MOVEMENT_SPEED * speedModifier;
        if (distance <= step) {
            mob.setPos(target.x, target.y, target.z);
            target = null;
        } else {
            double share = step / distance;
            mob.setPos(from.x + (target.x - from.x) * share, from.y + (target.y - from.y) * share, from.z + (target.z - from.z) * share);
        }
    }
}
