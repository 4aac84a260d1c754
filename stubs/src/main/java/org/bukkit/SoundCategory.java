// Stand-in: the volume slider a sound plays under.
package org.bukkit;

public enum SoundCategory {
    MASTER, BLOCKS, PLAYERS, AMBIENT
}
