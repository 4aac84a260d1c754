// Stand-in: the blocks and items of the stand-in server (a selection of the game's).
package org.bukkit;

import java.util.Locale;

import org.bukkit.block.data.BlockData;

public enum Material implements Keyed {
    AIR('a'), CAVE_AIR('a'), VOID_AIR('a'), WATER('f'), LAVA('f'),
    STONE, GRANITE, DIORITE, ANDESITE, DEEPSLATE, COBBLESTONE, DIRT, GRASS_BLOCK, SAND, GRAVEL, BEDROCK,
    NETHERRACK, OBSIDIAN, BRICKS, GLASS, OAK_LOG, OAK_PLANKS, OAK_LEAVES, COAL_ORE, IRON_ORE, GOLD_ORE,
    COPPER_ORE, LAPIS_ORE, REDSTONE_ORE, DIAMOND_ORE, EMERALD_ORE, DEEPSLATE_DIAMOND_ORE, COAL_BLOCK,
    IRON_BLOCK, GOLD_BLOCK, DIAMOND_BLOCK, EMERALD_BLOCK, REDSTONE_BLOCK, TNT, CHEST, BARREL, HOPPER, ANVIL,
    BELL, LEVER, TORCH, REDSTONE_TORCH, REPEATER, COMPARATOR, DAYLIGHT_DETECTOR, OAK_DOOR, IRON_DOOR,
    OAK_SIGN, PLAYER_HEAD, DRAGON_HEAD, STRUCTURE_BLOCK, BARRIER, RED_STAINED_GLASS,
    GRAY_STAINED_GLASS_PANE, LIME_STAINED_GLASS_PANE, RED_STAINED_GLASS_PANE,
    COAL('i'), IRON_INGOT('i'), GOLD_INGOT('i'), DIAMOND('i'), EMERALD('i'), REDSTONE('i'), RAW_IRON('i'),
    RAW_GOLD('i'), ARROW('i'), SPECTRAL_ARROW('i'), BOOK('i'), ENCHANTED_BOOK('i'), WRITABLE_BOOK('i'),
    PAPER('i'), MAP('i'), CLOCK('i'), NAME_TAG('i'), ENDER_EYE('i'), ENDER_PEARL('i'), GRAY_DYE('i'),
    LIME_DYE('i'), SPYGLASS('i'), MACE('i'), WOODEN_PICKAXE('t'), STONE_PICKAXE('t'), IRON_PICKAXE('t'),
    DIAMOND_PICKAXE('t'), NETHERITE_PICKAXE('t'), WOODEN_AXE('t'), IRON_AXE('t'), DIAMOND_AXE('t'),
    WOODEN_SHOVEL('t'), IRON_SHOVEL('t'), DIAMOND_SHOVEL('t'), IRON_HOE('t'), DIAMOND_HOE('t'),
    WOODEN_SWORD('t'), IRON_SWORD('t'), DIAMOND_SWORD('t');

    /** b: block with an item, a: air, f: fluid (block only), i: item only, t: tool (item, stacks to 1). */
    private final char kind;

    Material() {
        this('b');
    }

    Material(char kind) {
        this.kind = kind;
    }

    @Override
    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }

    public boolean isBlock() {
        return kind == 'b' || kind == 'a' || kind == 'f';
    }

    public boolean isItem() {
        return kind != 'f' && this != CAVE_AIR && this != VOID_AIR;
    }

    public boolean isAir() {
        return kind == 'a';
    }

    /**
     * Every non-tool stacks to 64 here, so ENDER_PEARL and WRITABLE_BOOK give 64, unlike the game,
     * where they stack to 16 and 1.
     */
    public int getMaxStackSize() {
        return kind == 't' ? 1 : 64;
    }

    /**
     * This stub builds block data for any material, including item-only ones such as DIAMOND,
     * unlike the server, which throws IllegalArgumentException for a material that is not a block.
     */
    public BlockData createBlockData() {
        return new BlockData(this, new java.util.LinkedHashMap<>());
    }

    /** "stone", "minecraft:stone" or "STONE"; null when there's no such material. */
    public static Material matchMaterial(String name) {
        String key = name.trim().toUpperCase(Locale.ROOT).replaceFirst("^MINECRAFT:", "").replaceAll("[ -]", "_");
        try {
            return valueOf(key);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
