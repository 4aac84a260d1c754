// Stand-in: the slots a player holds and wears items in.
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND, OFF_HAND
}
