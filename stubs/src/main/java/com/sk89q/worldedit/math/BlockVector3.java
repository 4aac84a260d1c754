// Stand-in: WorldEdit's immutable integer 3D vector (block position).
package com.sk89q.worldedit.math;

public record BlockVector3(int x, int y, int z) {
    public static final BlockVector3 ZERO = new BlockVector3(0, 0, 0);

    public static BlockVector3 at(int x, int y, int z) { return new BlockVector3(x, y, z); }

    public static BlockVector3 at(double x, double y, double z) {
        return new BlockVector3((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public int getBlockX() { return x; }
    public int getBlockY() { return y; }
    public int getBlockZ() { return z; }

    public BlockVector3 withX(int x) { return new BlockVector3(x, y, z); }
    public BlockVector3 withY(int y) { return new BlockVector3(x, y, z); }
    public BlockVector3 withZ(int z) { return new BlockVector3(x, y, z); }

    public BlockVector3 add(int dx, int dy, int dz) { return new BlockVector3(x + dx, y + dy, z + dz); }
    public BlockVector3 add(BlockVector3 o) { return add(o.x, o.y, o.z); }
    public BlockVector3 subtract(int dx, int dy, int dz) { return new BlockVector3(x - dx, y - dy, z - dz); }
    public BlockVector3 subtract(BlockVector3 o) { return subtract(o.x, o.y, o.z); }

    public BlockVector3 getMinimum(BlockVector3 o) {
        return new BlockVector3(Math.min(x, o.x), Math.min(y, o.y), Math.min(z, o.z));
    }

    public BlockVector3 getMaximum(BlockVector3 o) {
        return new BlockVector3(Math.max(x, o.x), Math.max(y, o.y), Math.max(z, o.z));
    }

    public boolean containedWithin(BlockVector3 min, BlockVector3 max) {
        return x >= min.x && x <= max.x && y >= min.y && y <= max.y && z >= min.z && z <= max.z;
    }

    public double distanceSq(BlockVector3 o) {
        double dx = x - o.x, dy = y - o.y, dz = z - o.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public Vector3 toVector3() { return Vector3.at(x, y, z); }

    public BlockVector2 toBlockVector2() { return BlockVector2.at(x, z); }

    @Override
    public String toString() { return "(" + x + ", " + y + ", " + z + ")"; }
}
