// Stand-in for WorldEdit: a piece of work run in steps until it returns null.
package com.sk89q.worldedit.function.operation;

import com.sk89q.worldedit.WorldEditException;

public interface Operation {
    /** Does some work; returns the operation to run next, or null when done. */
    Operation resume() throws WorldEditException;
}
