// Stand-in for the game, which no registry here serves: the extra state that some blocks keep.
package net.minecraft.world.level.block.entity;

public class BlockEntity {
}
