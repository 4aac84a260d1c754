// Stand-in: WorldEdit's immutable double 3D vector.
package com.sk89q.worldedit.math;

public record Vector3(double x, double y, double z) {
    public static final Vector3 ZERO = new Vector3(0, 0, 0);
    public static final Vector3 ONE = new Vector3(1, 1, 1);

    public static Vector3 at(double x, double y, double z) { return new Vector3(x, y, z); }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockY() { return (int) Math.floor(y); }
    public int getBlockZ() { return (int) Math.floor(z); }

    public Vector3 add(Vector3 o) { return new Vector3(x + o.x, y + o.y, z + o.z); }
    public Vector3 add(double dx, double dy, double dz) { return new Vector3(x + dx, y + dy, z + dz); }
    public Vector3 subtract(Vector3 o) { return new Vector3(x - o.x, y - o.y, z - o.z); }
    public Vector3 multiply(double n) { return new Vector3(x * n, y * n, z * n); }
    public Vector3 divide(double n) { return new Vector3(x / n, y / n, z / n); }

    public double length() { return Math.sqrt(x * x + y * y + z * z); }

    public double distance(Vector3 o) { return subtract(o).length(); }

    /** Rounds each component to the nearest block (x.5 rounds up, like WorldEdit's floor(v + 0.5)). */
    public BlockVector3 toBlockPoint() {
        return BlockVector3.at((int) Math.floor(x + 0.5), (int) Math.floor(y + 0.5), (int) Math.floor(z + 0.5));
    }

    @Override
    public String toString() { return "(" + x + ", " + y + ", " + z + ")"; }
}
