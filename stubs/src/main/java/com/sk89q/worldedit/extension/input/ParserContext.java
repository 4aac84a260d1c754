// Stand-in for WorldEdit: what a parser may use; only the extent is read (by masks), the rest is recorded.
package com.sk89q.worldedit.extension.input;

import com.sk89q.worldedit.LocalSession;
import com.sk89q.worldedit.extent.Extent;
import com.sk89q.worldedit.world.World;

public class ParserContext {
    private Extent extent;
    private World world;
    private LocalSession session;
    private boolean restricted = true;
    private boolean preferringWildcard;
    private boolean tryLegacy;

    public Extent getExtent() { return extent; }
    public void setExtent(Extent extent) { this.extent = extent; }
    public World getWorld() { return world; }
    public void setWorld(World world) { this.world = world; }
    public LocalSession getSession() { return session; }
    public void setSession(LocalSession session) { this.session = session; }
    public boolean isRestricted() { return restricted; }
    public void setRestricted(boolean restricted) { this.restricted = restricted; }
    /**
     * WorldEdit's block parser reads the wildcard and legacy flags; here they have no getter and
     * change nothing.
     */
    public void setPreferringWildcard(boolean preferringWildcard) { this.preferringWildcard = preferringWildcard; }
    public void setTryLegacy(boolean tryLegacy) { this.tryLegacy = tryLegacy; }
}
