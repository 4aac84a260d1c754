// Stand-in: an effect given to a player for some ticks.
package org.bukkit.potion;

public record PotionEffect(PotionEffectType getType, int getDuration, int getAmplifier, boolean isAmbient,
        boolean hasParticles, boolean hasIcon) {
}
