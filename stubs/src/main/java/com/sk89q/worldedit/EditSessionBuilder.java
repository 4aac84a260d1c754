// Stand-in for WorldEdit: configures and opens an EditSession on a world.
package com.sk89q.worldedit;

import com.sk89q.worldedit.world.World;

public final class EditSessionBuilder {
    private World world;
    private int maxBlocks = -1;

    EditSessionBuilder() {
    }

    public EditSessionBuilder world(World world) {
        this.world = world;
        return this;
    }

    /** The most blocks the session may change; -1 for no limit. */
    public EditSessionBuilder maxBlocks(int maxBlocks) {
        this.maxBlocks = maxBlocks;
        return this;
    }

    public EditSession build() {
        if (world == null) throw new IllegalStateException("No world set");
        return new EditSession(world, maxBlocks);
    }
}
