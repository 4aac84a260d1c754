// Stand-in for WorldEdit: base of WorldEdit's checked exceptions.
package com.sk89q.worldedit;

public class WorldEditException extends Exception {
    public WorldEditException(String message) {
        super(message);
    }
}
