// Stand-in: WorldEdit's immutable double 2D vector (x/z).
package com.sk89q.worldedit.math;

public record Vector2(double x, double z) {
    public static Vector2 at(double x, double z) { return new Vector2(x, z); }

    public double getX() { return x; }
    public double getZ() { return z; }

    @Override
    public String toString() { return "(" + x + ", " + z + ")"; }
}
