// Stand-in: game sounds the plug-in names.
package org.bukkit;

import java.util.Locale;

public enum Sound implements Keyed {
    BLOCK_NOTE_BLOCK_BASS, BLOCK_NOTE_BLOCK_PLING, BLOCK_STONE_HIT, ENTITY_EXPERIENCE_ORB_PICKUP,
    ENTITY_PLAYER_LEVELUP, ITEM_CHORUS_FRUIT_TELEPORT, UI_BUTTON_CLICK;

    @Override
    public NamespacedKey getKey() {
        // Every underscore becomes a dot here, giving block.note.block.bass where the game's key
        // is block.note_block.bass.
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT).replace('_', '.'));
    }
}
