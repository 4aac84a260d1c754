// Stand-in: something in a world that has a position.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;

public interface Entity {

    Location getLocation();

    boolean teleport(Location to);

    default World getWorld() {
        return getLocation().getWorld();
    }
}
