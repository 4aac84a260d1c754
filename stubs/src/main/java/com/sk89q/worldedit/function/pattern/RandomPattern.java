// Stand-in for WorldEdit: picks one of its patterns at random, by weight.
package com.sk89q.worldedit.function.pattern;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.world.block.BaseBlock;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

public class RandomPattern implements Pattern {
    private record Choice(Pattern pattern, double weight) {}

    private final List<Choice> choices = new ArrayList<>();
    private double total;

    public void add(Pattern pattern, double weight) {
        if (weight <= 0) return;
        choices.add(new Choice(pattern, weight));
        total += weight;
    }

    @Override
    public BaseBlock applyBlock(BlockVector3 position) {
        double roll = ThreadLocalRandom.current().nextDouble(total);
        for (Choice choice : choices) {
            roll -= choice.weight();
            if (roll < 0) return choice.pattern().applyBlock(position);
        }
        return choices.getLast().pattern().applyBlock(position);
    }
}
