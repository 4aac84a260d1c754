// Stand-in for WorldEdit: pastes a holder's clipboard, transformed, with its origin at a target position.
package com.sk89q.worldedit.session;

import com.sk89q.worldedit.extent.Extent;
import com.sk89q.worldedit.extent.clipboard.Clipboard;
import com.sk89q.worldedit.function.operation.Operation;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.math.Vector3;
import com.sk89q.worldedit.math.transform.Transform;
import com.sk89q.worldedit.registry.state.Property;
import com.sk89q.worldedit.world.block.BaseBlock;
import com.sk89q.worldedit.world.block.BlockState;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class PasteBuilder {
    private static final List<String> FACINGS = List.of("south", "west", "north", "east");

    private final ClipboardHolder holder;
    private final Extent target;
    private BlockVector3 to = BlockVector3.ZERO;
    private boolean ignoreAirBlocks;

    PasteBuilder(ClipboardHolder holder, Extent target) {
        this.holder = holder;
        this.target = target;
    }

    public PasteBuilder to(BlockVector3 to) {
        this.to = to;
        return this;
    }

    public PasteBuilder ignoreAirBlocks(boolean ignoreAirBlocks) {
        this.ignoreAirBlocks = ignoreAirBlocks;
        return this;
    }

    /** One step copying every block; facing, axis and rotation states turn with the transform. */
    public Operation build() {
        // Only blocks are written here; clipboard entities are never copied, whereas WorldEdit's
        // PasteBuilder copies entities unless told not to.
        return () -> {
            Clipboard clipboard = holder.getClipboard();
            Transform transform = holder.getTransform();
            for (BlockVector3 position : clipboard.getRegion()) {
                BaseBlock block = clipboard.getFullBlock(position);
                if (ignoreAirBlocks && block.getBlockType().getMaterial().isAir()) continue;
                BlockVector3 at = transform.apply(position.subtract(clipboard.getOrigin()).toVector3()).toBlockPoint().add(to);
                target.setBlock(at, transform.isIdentity() ? block : turn(block, transform));
            }
            return null;
        };
    }

    /**
     * Only horizontal facing, x/z axis and numeric rotation states change here; other
     * direction-bearing states, such as a fence's north or east flags, keep their values, whereas
     * WorldEdit's BlockTransformExtent turns those too.
     */
    private static BaseBlock turn(BaseBlock block, Transform transform) {
        BlockState state = block.toImmutableState();
        Map<String, String> states = state.getStates().entrySet().stream()
                .collect(Collectors.toMap(e -> e.getKey().getName(), e -> String.valueOf(e.getValue()), (a, b) -> a, java.util.LinkedHashMap::new));
        String facing = states.get("facing");
        if (facing != null && FACINGS.contains(facing)) {
            states.put("facing", FACINGS.get(turn(FACINGS.indexOf(facing) * 4, transform) / 4 % 4));
        }
        String axis = states.get("axis");
        if ("x".equals(axis) || "z".equals(axis)) {
            states.put("axis", turn("x".equals(axis) ? 12 : 0, transform) % 8 == 0 ? "z" : "x");
        }
        if (states.get("rotation") instanceof String rotation && rotation.matches("\\d+")) {
            states.put("rotation", String.valueOf(turn(Integer.parseInt(rotation), transform)));
        }
        String text = states.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue())
                .collect(Collectors.joining(",", state.getBlockType().id() + "[", "]"));
        return BlockState.get(states.isEmpty() ? state.getBlockType().id() : text).toBaseBlock(block.getNbt());
    }

    /** A sixteenth-turn direction (0 south, 4 west, 8 north, 12 east) after the transform, rounded. */
    private static int turn(int sixteenths, Transform transform) {
        double angle = Math.toRadians(sixteenths * 22.5);
        Vector3 d = transform.apply(Vector3.at(-Math.sin(angle), 0, Math.cos(angle))).subtract(transform.apply(Vector3.ZERO));
        return Math.floorMod((int) Math.round(Math.toDegrees(Math.atan2(-d.x(), d.z())) / 22.5), 16);
    }
}
