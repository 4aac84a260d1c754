// Stand-in for WorldEdit: mask helpers.
package com.sk89q.worldedit.function.mask;

public final class Masks {
    private Masks() {
    }

    public static Mask negate(Mask mask) {
        return position -> !mask.test(position);
    }
}
