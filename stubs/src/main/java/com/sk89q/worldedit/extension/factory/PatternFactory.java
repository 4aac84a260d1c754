// Stand-in for WorldEdit: parses a pattern: one block, or a comma list of blocks each with an optional weight (50%stone,50%dirt).
package com.sk89q.worldedit.extension.factory;

import com.sk89q.worldedit.extension.input.InputParseException;
import com.sk89q.worldedit.function.pattern.Pattern;
import com.sk89q.worldedit.function.pattern.RandomPattern;
import com.sk89q.worldedit.internal.registry.AbstractFactory;
import com.sk89q.worldedit.world.block.BaseBlock;

import java.util.List;

public final class PatternFactory extends AbstractFactory<Pattern> {
    public PatternFactory() {
        super((input, context) -> {
            List<String> parts = split(input.trim(), ',');
            if (parts.size() == 1 && !parts.getFirst().contains("%")) return BaseBlock.parse(parts.getFirst());
            RandomPattern random = new RandomPattern();
            for (String part : parts) {
                // the weight is the number before a '%' that comes ahead of any state or NBT
                int percent = part.indexOf('%');
                boolean weighted = percent > 0 && part.substring(0, percent).matches("\\d+(\\.\\d+)?");
                double weight = weighted ? Double.parseDouble(part.substring(0, percent)) : 1;
                if (weight <= 0) throw new InputParseException("Weights must be positive: " + part);
                random.add(BaseBlock.parse(weighted ? part.substring(percent + 1) : part), weight);
            }
            return random;
        });
    }
}
