// Stand-in: particle types and the data each takes.
package org.bukkit;

import java.util.Locale;

public enum Particle implements Keyed {
    FLAME(Void.class), HAPPY_VILLAGER(Void.class), CLOUD(Void.class), EXPLOSION(Void.class), PORTAL(Void.class),
    END_ROD(Void.class), DUST(DustOptions.class), DUST_COLOR_TRANSITION(DustTransition.class),
    BLOCK(org.bukkit.block.data.BlockData.class), ITEM(org.bukkit.inventory.ItemStack.class);

    private final Class<?> dataType;

    Particle(Class<?> dataType) {
        this.dataType = dataType;
    }

    public Class<?> getDataType() {
        return dataType;
    }

    @Override
    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }

    public static class DustOptions {
        private final Color color;
        private final float size;

        /**
         * Bukkit's constructor rejects a null colour; this stub accepts it.
         */
        public DustOptions(Color color, float size) {
            this.color = color;
            this.size = size;
        }

        public Color getColor() {
            return color;
        }

        public float getSize() {
            return size;
        }
    }

    public static class DustTransition extends DustOptions {
        private final Color toColor;

        public DustTransition(Color from, Color to, float size) {
            super(from, size);
            this.toColor = to;
        }

        public Color getToColor() {
            return toColor;
        }
    }
}
