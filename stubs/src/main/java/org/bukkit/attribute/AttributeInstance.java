// Stand-in: one attribute of a player: a base value and the modifiers on it.
package org.bukkit.attribute;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

public final class AttributeInstance {

    private final double base;
    private final Map<NamespacedKey, AttributeModifier> modifiers = new LinkedHashMap<>();

    public AttributeInstance(Attribute attribute) {
        this.base = attribute.getDefaultValue();
    }

    public void addTransientModifier(AttributeModifier modifier) {
        if (modifiers.putIfAbsent(modifier.getKey(), modifier) != null) {
            throw new IllegalArgumentException("Modifier is already applied: " + modifier.getKey());
        }
    }

    public void removeModifier(NamespacedKey key) {
        modifiers.remove(key);
    }

    public Collection<AttributeModifier> getModifiers() {
        return modifiers.values();
    }

    /** Base, plus numbers, times (1 + the sum of scalars), times each (1 + multiplier). */
    public double getValue() {
        double value = base;
        double scalar = 1;
        double product = 1;
        for (AttributeModifier m : modifiers.values()) {
            switch (m.getOperation()) {
                case ADD_NUMBER -> value += m.getAmount();
                case ADD_SCALAR -> scalar += m.getAmount();
                case MULTIPLY_SCALAR_1 -> product *= 1 + m.getAmount();
            }
        }
        // The server clamps an attribute's value to its range; this stub returns the raw product.
        return value * scalar * product;
    }
}
