// Stand-in for WorldEdit: one player's WorldEdit state: the selection (in one world at a time) and the clipboard.
package com.sk89q.worldedit;

import com.sk89q.worldedit.regions.RegionSelector;
import com.sk89q.worldedit.session.ClipboardHolder;
import com.sk89q.worldedit.world.World;

public class LocalSession {
    private RegionSelector selector;
    private ClipboardHolder clipboard;

    /** The selector for the world; a selection made in another world is dropped. */
    public RegionSelector getRegionSelector(World world) {
        if (selector == null || !selector.getWorld().equals(world)) {
            selector = new RegionSelector(world);
        }
        return selector;
    }

    public ClipboardHolder getClipboard() throws EmptyClipboardException {
        if (clipboard == null) throw new EmptyClipboardException();
        return clipboard;
    }

    public void setClipboard(ClipboardHolder clipboard) { this.clipboard = clipboard; }
}
