// Stand-in: player attributes with their base values.
package org.bukkit.attribute;

public enum Attribute {
    BLOCK_BREAK_SPEED(1.0), BLOCK_INTERACTION_RANGE(4.5);

    private final double base;

    Attribute(double base) {
        this.base = base;
    }

    public double getDefaultValue() {
        return base;
    }
}
