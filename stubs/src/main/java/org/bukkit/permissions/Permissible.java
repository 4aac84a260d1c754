// Stand-in: something that holds permissions; operators hold them all.
package org.bukkit.permissions;

public interface Permissible {

    boolean isOp();

    boolean hasPermission(String permission);
}
