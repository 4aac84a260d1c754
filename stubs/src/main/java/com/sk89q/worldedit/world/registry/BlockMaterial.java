// Stand-in for WorldEdit: material facts about a block type.
package com.sk89q.worldedit.world.registry;

public interface BlockMaterial {
    boolean isAir();
}
