// Stand-in: the sounds of a block.
package org.bukkit;

public record SoundGroup(float getVolume, float getPitch, Sound getHitSound) {

    public static final SoundGroup STONE = new SoundGroup(1.0f, 1.0f, Sound.BLOCK_STONE_HIT);
}
