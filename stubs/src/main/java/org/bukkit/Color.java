// Stand-in: an RGB colour.
package org.bukkit;

public record Color(int asRGB) {

    public static final Color WHITE = fromRGB(0xFFFFFF);

    public static Color fromRGB(int rgb) {
        if ((rgb & ~0xFFFFFF) != 0) throw new IllegalArgumentException("Not an RGB colour: " + rgb);
        return new Color(rgb);
    }
}
