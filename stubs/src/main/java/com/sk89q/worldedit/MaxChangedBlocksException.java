// Stand-in for WorldEdit: thrown when an edit session would change more blocks than it may.
package com.sk89q.worldedit;

public class MaxChangedBlocksException extends WorldEditException {
    public MaxChangedBlocksException(int max) {
        super("Max blocks changed in an operation reached (" + max + ").");
    }
}
