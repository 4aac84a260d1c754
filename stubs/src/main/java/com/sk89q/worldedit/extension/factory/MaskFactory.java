// Stand-in for WorldEdit: parses a mask: space-separated terms that all must match; a term is a comma list of
// blocks, #existing (not air) or #air, and ! before a term negates it. Masks read blocks from the context's extent.
package com.sk89q.worldedit.extension.factory;

import com.sk89q.worldedit.extension.input.InputParseException;
import com.sk89q.worldedit.extension.input.ParserContext;
import com.sk89q.worldedit.extent.Extent;
import com.sk89q.worldedit.function.mask.BlockMask;
import com.sk89q.worldedit.function.mask.ExistingBlockMask;
import com.sk89q.worldedit.function.mask.Mask;
import com.sk89q.worldedit.function.mask.MaskIntersection;
import com.sk89q.worldedit.function.mask.Masks;
import com.sk89q.worldedit.internal.registry.AbstractFactory;
import com.sk89q.worldedit.world.block.BlockState;

import java.util.ArrayList;
import java.util.List;

public final class MaskFactory extends AbstractFactory<Mask> {
    public MaskFactory() {
        super(MaskFactory::parse);
    }

    private static Mask parse(String input, ParserContext context) throws InputParseException {
        Extent extent = context.getExtent();
        if (extent == null) throw new InputParseException("No extent to test blocks in");
        List<Mask> masks = new ArrayList<>();
        for (String term : split(input.trim(), ' ')) {
            if (!term.isEmpty()) masks.add(term(term, extent));
        }
        if (masks.isEmpty()) throw new InputParseException("No mask given");
        return masks.size() == 1 ? masks.getFirst() : new MaskIntersection(masks.toArray(Mask[]::new));
    }

    private static Mask term(String term, Extent extent) throws InputParseException {
        if (term.startsWith("!")) return Masks.negate(term(term.substring(1), extent));
        return switch (term.toLowerCase(java.util.Locale.ROOT)) {
            case "#existing" -> new ExistingBlockMask(extent);
            case "#air" -> Masks.negate(new ExistingBlockMask(extent));
            default -> {
                // Every other # term, such as #solid, is rejected here, and forms such as >stone
                // or =expression go to BlockState.get as block names; WorldEdit itself parses
                // these masks.
                if (term.startsWith("#")) throw new InputParseException("Unknown mask " + term);
                List<BlockState> blocks = new ArrayList<>();
                for (String block : split(term, ',')) blocks.add(BlockState.get(block));
                yield new BlockMask(extent, blocks);
            }
        };
    }
}
