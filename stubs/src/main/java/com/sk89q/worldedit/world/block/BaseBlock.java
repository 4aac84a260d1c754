// Stand-in for WorldEdit: a block state with optional block-entity NBT; as a pattern it always places itself.
package com.sk89q.worldedit.world.block;

import com.sk89q.worldedit.function.pattern.Pattern;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.util.concurrency.LazyReference;

import org.enginehub.linbus.format.snbt.LinStringIO;
import org.enginehub.linbus.tree.LinCompoundTag;

public final class BaseBlock implements Pattern {
    private final BlockState state;
    private final LazyReference<LinCompoundTag> nbt;

    BaseBlock(BlockState state, LazyReference<LinCompoundTag> nbt) {
        this.state = state;
        this.nbt = nbt;
    }

    /**
     * Stand-in helper: parses a full block string such as {@code chest[facing=north]{Items:[]}}.
     * Throws IllegalArgumentException for an unknown block and IllegalStateException for bad NBT.
     */
    public static BaseBlock parse(String full) {
        int depth = 0;
        for (int i = 0; i < full.length(); i++) {
            char c = full.charAt(i);
            if (c == '[') depth++;
            else if (c == ']') depth--;
            else if (c == '{' && depth == 0) {
                return BlockState.get(full.substring(0, i))
                        .toBaseBlock(LinStringIO.readFromStringUsing(full.substring(i), LinCompoundTag::readFrom));
            }
        }
        return BlockState.get(full).toBaseBlock();
    }

    public BlockType getBlockType() { return state.getBlockType(); }

    public BlockState toImmutableState() { return state; }

    public LinCompoundTag getNbt() { return nbt == null ? null : nbt.getValue(); }

    /** The state string followed by the SNBT, if any: the host's full block string. */
    public String getAsString() {
        LinCompoundTag tag = getNbt();
        return tag == null ? state.getAsString() : state.getAsString() + LinStringIO.writeToString(tag);
    }

    @Override
    public BaseBlock applyBlock(BlockVector3 position) { return this; }

    @Override
    public String toString() { return getAsString(); }
}
