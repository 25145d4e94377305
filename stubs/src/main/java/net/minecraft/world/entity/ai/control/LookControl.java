// Stand-in for the game, which no registry here serves: where a mob turns its head.
package net.minecraft.world.entity.ai.control;

public class LookControl {
    private double wantedX;
    private double wantedY;
    private double wantedZ;

    public void setLookAt(double x, double y, double z) {
        wantedX = x;
        wantedY = y;
        wantedZ = z;
    }
}
