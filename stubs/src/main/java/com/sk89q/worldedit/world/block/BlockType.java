// Stand-in for WorldEdit: a block type by namespaced id (minecraft:stone).
package com.sk89q.worldedit.world.block;

import com.sk89q.worldedit.world.registry.BlockMaterial;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class BlockType {
    private static final Map<String, BlockType> TYPES = new ConcurrentHashMap<>();
    private static final Set<String> AIR = Set.of("minecraft:air", "minecraft:cave_air", "minecraft:void_air");

    private final String id;

    private BlockType(String id) {
        this.id = id;
    }

    /** The type for a namespaced id; ids without a namespace get minecraft:. */
    public static BlockType of(String id) {
        return TYPES.computeIfAbsent(id.contains(":") ? id : "minecraft:" + id, BlockType::new);
    }

    public String id() { return id; }
    public String getId() { return id; }

    /** The state the host gives the bare id, i.e. all properties at their defaults. */
    public BlockState getDefaultState() { return BlockState.get(id); }

    public BlockMaterial getMaterial() { return () -> AIR.contains(id); }

    @Override
    public String toString() { return id; }
}
