// Stand-in: a player stops digging a block before it breaks.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public class BlockDamageAbortEvent extends BlockDamageEvent {

    public BlockDamageAbortEvent(Player player, Block block) {
        super(player, block);
    }
}
