// Stand-in for WorldEdit: parses one block such as stone, minecraft:oak_log[axis=x] or chest[facing=north]{Items:[]}.
package com.sk89q.worldedit.extension.factory;

import com.sk89q.worldedit.internal.registry.AbstractFactory;
import com.sk89q.worldedit.world.block.BaseBlock;

public final class BlockFactory extends AbstractFactory<BaseBlock> {
    public BlockFactory() {
        super((input, context) -> BaseBlock.parse(input));
    }
}
