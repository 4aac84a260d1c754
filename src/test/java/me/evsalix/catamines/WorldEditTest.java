/*
 * Exercises mine regions and block handling that go through selections and clipboards; boot starts
 * the server, runs the given console lines in order and returns the world for reading block
 * strings. Tests cover moving and removing regions and placing block states and NBT on reset. A
 * schematic mine is created from a turned clipboard copy, and block entries matched by states
 * carry their own hit counts.
 */
package me.evsalix.catamines;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** Regions, block strings, schematics and block matching of mines, through the WorldEdit stand-in. */
class WorldEditTest {

    @TempDir
    File dir;
    private StandInServer server;

    /**
     * Lines run in order, so a selection must precede the /cm command that uses it.
     */
    private World boot(String... lines) throws Exception {
        server = StandInServer.boot(dir, List.of(getClass().getClassLoader()), Set.of());
        for (String line : lines) server.run(line);
        return Bukkit.getWorld("world");
    }

    @AfterEach
    void stop() {
        if (server != null) server.stop();
    }

    @Test
    void redefineMovesARegionAndRegionRemoveDropsOne() throws Exception {
        // demo starts on 0..4; the selection 10..11, 60, 0..1 then becomes the new main, is also
        // added as region second, and second is removed.
        World world = boot("sel cuboid 0 60 0 4 62 4", "/cm create demo", "/cm pattern demo stone",
                "sel cuboid 10 60 0 11 60 1", "/cm redefine demo:main", "/cm region add demo second");
        server.run("/cm region remove demo:second");
        server.run("/cm reset demo");
        server.run("wait 40");
        assertEquals(Set.of("main"), CataMines.getInstance().getMineRegistry().get("demo").orElseThrow()
                .definition().regions().keySet());
        // The reset fills the moved main with stone and leaves the old spot as air.
        assertEquals("minecraft:stone", world.getBlockString(11, 60, 1));
        assertEquals("minecraft:air", world.getBlockString(0, 60, 0));
    }

    @Test
    void resetPlacesBlockStatesAndNbt() throws Exception {
        // The pattern carries a block state and an item list; both must survive the reset into the
        // chest at 1,60,1.
        World world = boot("sel cuboid 0 60 0 1 60 1", "/cm create demo",
                "/cm pattern demo chest[facing=east]{Items:[{Slot:0b,id:\"minecraft:diamond\",count:3}]}",
                "/cm reset demo", "wait 40");
        String chest = world.getBlockString(1, 60, 1);
        assertTrue(chest.startsWith("minecraft:chest[facing=east]{") && chest.contains("minecraft:diamond")
                && chest.contains("count:3"), chest);
    }

    @Test
    void schematicMineFromTheClipboardIsPastedTurnedOnReset() throws Exception {
        // Three blocks are copied relative to Steve at 0,60,0 and turned 90 degrees; creating from
        // the clipboard at 10,70,10 saves sch.schem and pastes relative to that spot.
        World world = boot("place 0 60 0 stone", "place 1 60 0 oak_log[axis=x]", "place 1 61 0 chest[facing=east]",
                "sel cuboid 0 60 0 1 61 0", "stand 0 60 0", "sel copy 90", "stand 10 70 10",
                "/cm create sch clipboard");
        assertTrue(new File(dir, "plugins/CataMines/schematics/sch.schem").isFile());
        server.run("/cm reset sch");
        server.run("wait 40");
        // Traced: the log's offset 1,0,0 turns to 0,0,1, landing at 10,70,11 with axis x turned to
        // z, and the chest above it turns from east to south.
        assertEquals("minecraft:stone", world.getBlockString(10, 70, 10));
        assertEquals("minecraft:oak_log[axis=z]", world.getBlockString(10, 70, 11));
        assertEquals("minecraft:chest[facing=south]", world.getBlockString(10, 71, 11));
        // A pattern on the schematic region adds a step beside the paste instead of replacing it.
        server.run("/cm pattern sch:main:main gold_block");
        // Info must list the schematic step and the added pattern step, both named main.
        String info = server.run("/cm info sch");
        assertTrue(info.contains("main: schematic\n") && info.contains("main: pattern gold_block"), info);
    }

    @Test
    void blocksMatchedByStatesGetTheirOwnHits() throws Exception {
        File mines = new File(dir, "plugins/CataMines/mines");
        mines.mkdirs();
        Files.writeString(new File(mines, "logs.yml").toPath(), """
                format-version: 1
                name: logs
                display-name: logs
                regions:
                  main: {type: cuboid, world: world, min: [0, 60, 0], max: [4, 62, 4]}
                variants:
                  main:
                    weight: 1
                    steps:
                      - fill: main
                        blocks:
                          - {block: "oak_log[axis=x]", weight: 50, match-by: states}
                          - {block: "oak_log[axis=y]", weight: 50, match-by: states, hits: 3}
                """);
        World world = boot("/cm reset logs", "wait 40");
        // One log of each axis: the x log breaks at once, the y log takes three hits.
        String x = null, y = null;
        // Walks all 75 positions: i%5 is x, i/5%5 is z and i/25 adds to y, so i=26 gives 1 61 0;
        // the last position of each axis is kept.
        for (int i = 0; i < 75; i++) {
            String at = (i % 5) + " " + (60 + i / 25) + " " + (i / 5 % 5);
            String block = world.getBlockString(i % 5, 60 + i / 25, i / 5 % 5);
            if (block.equals("minecraft:oak_log[axis=x]")) x = at;
            else if (block.equals("minecraft:oak_log[axis=y]")) y = at;
        }
        // The x log breaks at once, while the first hit on the y log is cancelled, leaving 74 of
        // 75.
        server.run("break " + x);
        assertTrue(server.run("break " + y).contains("cancelled"));
        assertTrue(server.run("/cm info logs").contains("Blocks left: 74/75"));
    }
}
