/*
 * Holds the permission node constants for admin features and a check that lets block entries
 * through unless they carry inline NBT.
 */
package me.evsalix.catamines.command;

import org.bukkit.permissions.Permissible;

/** Permission nodes protecting admin-level features. */
public final class AdminPermission {

    /** Permission node for block rules. */
    public static final String RULES = "catamines-admin.rules";

    /** Permission node required to use inline NBT in a block entry. */
    public static final String NBT = "catamines-admin.nbt";

    private AdminPermission() {
    }

    /**
     * Returns {@code true} if {@code who} may use {@code input} as a block entry: input without an
     * inline {@code {...}} NBT part is always allowed, otherwise {@link #NBT} is required.
     */
    public static boolean allowsBlock(Permissible who, String input) {
        // Any '{' anywhere in the input counts as NBT. For example, "stone" passes for everyone,
        // while "chest{...}" needs the NBT node.
        return input.indexOf('{') < 0 || who.hasPermission(NBT);
    }
}
