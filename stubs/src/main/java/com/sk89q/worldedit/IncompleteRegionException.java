// Stand-in for WorldEdit: thrown when a selection is asked for before it is complete.
package com.sk89q.worldedit;

public class IncompleteRegionException extends WorldEditException {
    public IncompleteRegionException() {
        super("Make a region selection first.");
    }
}
