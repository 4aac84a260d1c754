// Stand-in for WorldEdit: the configuration values the plug-in reads.
package com.sk89q.worldedit;

public class LocalConfiguration {
    /** Schematic folder, relative to WorldEdit's working directory. */
    public String saveDir = "schematics";
}
