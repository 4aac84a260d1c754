// Stand-in for WorldEdit: a set of block positions in a world; iterates its bounding box filtered by contains.
package com.sk89q.worldedit.regions;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.math.Vector3;
import com.sk89q.worldedit.world.World;

import java.util.Iterator;
import java.util.stream.IntStream;

public interface Region extends Iterable<BlockVector3> {
    BlockVector3 getMinimumPoint();

    BlockVector3 getMaximumPoint();

    boolean contains(BlockVector3 position);

    World getWorld();

    default Vector3 getCenter() {
        return getMinimumPoint().toVector3().add(getMaximumPoint().toVector3()).divide(2);
    }

    /** How many positions the region holds. */
    default long getVolume() {
        // Counts the positions one by one, whereas WorldEdit works the volume of cylinders and
        // ellipsoids out from a formula, so those can differ from this count.
        long count = 0;
        for (BlockVector3 ignored : this) count++;
        return count;
    }

    default BlockVector3 getDimensions() {
        return getMaximumPoint().subtract(getMinimumPoint()).add(1, 1, 1);
    }

    @Override
    default Iterator<BlockVector3> iterator() {
        BlockVector3 min = getMinimumPoint();
        BlockVector3 max = getMaximumPoint();
        return IntStream.rangeClosed(min.y(), max.y()).boxed()
                .flatMap(y -> IntStream.rangeClosed(min.z(), max.z()).boxed()
                        .flatMap(z -> IntStream.rangeClosed(min.x(), max.x()).mapToObj(x -> BlockVector3.at(x, y, z))))
                .filter(this::contains).iterator();
    }
}
