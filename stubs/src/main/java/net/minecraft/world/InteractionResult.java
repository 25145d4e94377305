// Stand-in for the game, which no registry here serves: the outcome of a player's click.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS,
    PASS
}
