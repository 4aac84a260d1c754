/*
 * Splits block input into a WorldEdit block part and an optional SNBT tail. It parses the block
 * through WorldEdit's block factory, then parses the tail with linbus and attaches it.
 * findNbtOrExtra finds the split point outside state brackets. A player-head tail that is a bare
 * name is first rewritten into a profile compound. Errors surface either as InputParseException
 * from WorldEdit or as IllegalArgumentException.
 */
package me.evsalix.catamines.worldedit;

import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.extension.input.InputParseException;
import com.sk89q.worldedit.extension.input.ParserContext;
import com.sk89q.worldedit.util.concurrency.LazyReference;
import com.sk89q.worldedit.world.block.BaseBlock;

import java.util.Locale;
import java.util.regex.Pattern;

import org.enginehub.linbus.format.snbt.LinStringIO;
import org.enginehub.linbus.tree.LinCompoundTag;

/**
 * Parses block input in WorldEdit's syntax, extended so that a block or its state
 * list may be followed directly by SNBT ({@code minecraft:chest[facing=north]{Items:[...]}}).
 * The NBT is parsed separately and attached to the parsed block.
 */
public final class BaseBlockParser {

    /**
     * One to sixteen letters, digits or underscores. No quote can appear, so the name is safe to
     * embed in the generated SNBT string.
     */
    private static final Pattern PLAYER_NAME = Pattern.compile("[A-Za-z0-9_]{1,16}");

    private BaseBlockParser() {
    }

    /**
     * Accepts SNBT directly after the block or its state list, optionally separated by
     * {@code |}. For player heads, {@code |} may instead be followed by a player name
     * ({@code minecraft:player_head[rotation=15]|someplayer}), which becomes the head's profile.
     *
     * @throws InputParseException when the input is not a valid block
     * @throws IllegalArgumentException when no block results or the NBT does not parse
     */
    public static BaseBlock parse(String input) throws InputParseException, IllegalArgumentException {
        String str = input.trim();
        // Example: "minecraft:chest[facing=north]|{Items:[]}" splits at the '|'. The tail is
        // "|{Items:[]}" and the literal is "{Items:[]}".
        int nbt = findNbtOrExtra(str);
        String blockPart = str;
        String snbt = null;
        if (nbt >= 0) {
            String tail = str.substring(nbt);
            // The '|' separator is optional before SNBT, so it is stripped when present.
            String literal = tail.startsWith("|") ? tail.substring(1) : tail;
            // If the tail is neither SNBT nor a valid head name, blockPart stays the whole string
            // and WorldEdit receives it unchanged.
            if (literal.startsWith("{")) {
                blockPart = str.substring(0, nbt);
                snbt = literal;
            } else if (isPlayerHead(str.substring(0, nbt)) && PLAYER_NAME.matcher(literal).matches()) {
                blockPart = str.substring(0, nbt);
                snbt = "{profile:{name:\"" + literal + "\"}}";
            }
        }

        BaseBlock block = WorldEdit.getInstance()
                .getBlockFactory()
                .parseFromInput(blockPart, context());
        if (block == null) {
            throw new IllegalArgumentException("Invalid block");
        }
        if (snbt == null) {
            return block;
        }
        // The block is parsed before the NBT, so an invalid block is reported ahead of invalid
        // NBT. toImmutableState discards any NBT WorldEdit produced, and the block is rebuilt with
        // the separately parsed tag.
        return block.toImmutableState().toBaseBlock(LazyReference.computed(parseNbt(snbt)));
    }

    private static LinCompoundTag parseNbt(String snbt) {
        try {
            // Any RuntimeException from the SNBT reader is rewrapped as IllegalArgumentException,
            // keeping the cause.
            return LinStringIO.readFromStringUsing(snbt, LinCompoundTag::readFrom);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Invalid NBT: " + e.getMessage(), e);
        }
    }

    /** Index of the first top-level '{' or '|' after the first character, or -1. */
    private static int findNbtOrExtra(String input) {
        // depth counts open '[' brackets, so '{' or '|' inside a state list is never a split
        // point.
        int depth = 0;
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (c == '[') {
                depth++;
            } else if (c == ']') {
                depth--;
            } else if (depth == 0 && (c == '{' || c == '|') && i > 0) {
                return i;
            }
        }
        return -1;
    }

    private static boolean isPlayerHead(String blockPart) {
        // Lowercased and stripped of states. Both the namespaced and bare ids of the floor and
        // wall heads are accepted.
        String id = blockPart.toLowerCase(Locale.ROOT);
        int states = id.indexOf('[');
        if (states >= 0) id = id.substring(0, states);
        return id.equals("player_head") || id.equals("player_wall_head")
                || id.equals("minecraft:player_head") || id.equals("minecraft:player_wall_head");
    }

    private static ParserContext context() {
        ParserContext ctx = new ParserContext();
        // Restriction checks are off, legacy ids are tried, and there is no world or session, so
        // the result depends only on the input text.
        ctx.setRestricted(false);
        ctx.setPreferringWildcard(false);
        ctx.setTryLegacy(true);
        ctx.setWorld(null);
        ctx.setSession(null);
        return ctx;
    }
}
