/*
 * Describes the bounds of a mine region as a sealed interface with six record shapes. Each shape
 * carries a world name and returns a fixed lowercase tag from type(). The small Vec and Radius
 * records hold integer block coordinates and floating-point radii. Because the interface is sealed
 * and its records are nested here, a switch over RegionDefinition can be exhaustive.
 */
package me.evsalix.catamines.model;

import java.util.List;
import java.util.Objects;

/**
 * A mine bounds region, identified by its {@code type}.
 */
public sealed interface RegionDefinition {

  String world();

  /**
   * A constant string for each record, returned regardless of field values, for example "cuboid"
   * for Cuboid.
   */
  String type();

  record Cuboid(String world, Vec3 min, Vec3 max) implements RegionDefinition {
    /**
     * The world and both corners are required; the corner values are stored exactly as given.
     */
    public Cuboid { Objects.requireNonNull(world); Objects.requireNonNull(min); Objects.requireNonNull(max); }
    @Override public String type() { return "cuboid"; }
  }

  /** 2D polygon footprint, swept over {@code minY..maxY}. */
  record Poly2d(String world, List<Vec2> points, int minY, int maxY) implements RegionDefinition {
    /**
     * List.copyOf rejects a null list and null points with NullPointerException, and later changes
     * to the caller's list do not reach the record.
     */
    public Poly2d { Objects.requireNonNull(world); points = List.copyOf(points); }
    @Override public String type() { return "poly2d"; }
  }

  record Ellipsoid(String world, Vec3 center, Radius3 radius) implements RegionDefinition {
    public Ellipsoid { Objects.requireNonNull(world); Objects.requireNonNull(center); Objects.requireNonNull(radius); }
    @Override public String type() { return "ellipsoid"; }
  }

  /**
   * The radius has only x and z parts, and the vertical extent comes from minY and maxY.
   */
  record Cylinder(String world, Vec3 center, Radius2 radius, int minY, int maxY) implements RegionDefinition {
    public Cylinder { Objects.requireNonNull(world); Objects.requireNonNull(center); Objects.requireNonNull(radius); }
    @Override public String type() { return "cylinder"; }
  }

  /** Convex hull of the given points. */
  record Convex(String world, List<Vec3> points) implements RegionDefinition {
    /**
     * The points are copied just as in Poly2d.
     */
    public Convex { Objects.requireNonNull(world); points = List.copyOf(points); }
    @Override public String type() { return "convex"; }
  }

  /** Bounds taken from a schematic file at the given origin, with a rotation. */
  record Schematic(String world, String file, Vec3 origin, int rotate) implements RegionDefinition {
    public Schematic { Objects.requireNonNull(world); Objects.requireNonNull(file); Objects.requireNonNull(origin); }
    @Override public String type() { return "schematic"; }
    /** This schematic with its rotation replaced. */
    public Schematic withRotate(int degrees) { return new Schematic(world, file, origin, degrees); }
  }

  record Vec3(int x, int y, int z) {}

  record Vec2(int x, int z) {}

  record Radius3(double x, double y, double z) {}

  record Radius2(double x, double z) {}
}
