// Stand-in: WorldEdit's immutable integer 2D vector (x/z column).
package com.sk89q.worldedit.math;

public record BlockVector2(int x, int z) {
    public static final BlockVector2 ZERO = new BlockVector2(0, 0);

    public static BlockVector2 at(int x, int z) { return new BlockVector2(x, z); }

    public static BlockVector2 at(double x, double z) {
        return new BlockVector2((int) Math.floor(x), (int) Math.floor(z));
    }

    public int getX() { return x; }
    public int getZ() { return z; }
    public int getBlockX() { return x; }
    public int getBlockZ() { return z; }

    public BlockVector2 add(int dx, int dz) { return new BlockVector2(x + dx, z + dz); }
    public BlockVector2 subtract(int dx, int dz) { return new BlockVector2(x - dx, z - dz); }

    public BlockVector2 getMinimum(BlockVector2 o) { return new BlockVector2(Math.min(x, o.x), Math.min(z, o.z)); }
    public BlockVector2 getMaximum(BlockVector2 o) { return new BlockVector2(Math.max(x, o.x), Math.max(z, o.z)); }

    public Vector2 toVector2() { return Vector2.at(x, z); }

    public BlockVector3 toBlockVector3(int y) { return BlockVector3.at(x, y, z); }

    @Override
    public String toString() { return "(" + x + ", " + z + ")"; }
}
