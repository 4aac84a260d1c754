/*
 * Writes two mine files straight into plugins/CataMines/mines, boots, and checks reset triggers
 * and block handling through console commands. The triggers tested are timer warnings with an
 * action bar countdown, blocks-left thresholds and cancellable reset events; multi-hit blocks,
 * placed blocks, teleport and enter/leave rules are covered too. demo is a 3x1x3 stone layer at y
 * 60, 9 blocks, and hard is a single block at 10,60,0 needing three hits. boot writes both files,
 * starts the server, resets both mines so they start full and returns the live demo Mine, whose
 * definition and state the tests read.
 */
package me.evsalix.catamines;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import me.evsalix.catamines.api.event.CataMineResetCompleteEvent;
import me.evsalix.catamines.api.event.CataMineResetEvent;
import me.evsalix.catamines.runtime.Mine;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** Resets by timer, blocks left and command, block hits, placed blocks and presence rules. */
class ResetsTest {

    /** demo: 3x1x3 stone with warnings, an action bar countdown and enter/leave rules; hard: one 3-hit block. */
    private static final String DEMO = """
            format-version: 1
            name: demo
            regions:
              main: {type: cuboid, world: world, min: [0, 60, 0], max: [2, 60, 2]}
            variants:
              main:
                steps:
                  - {fill: main, pattern: stone}
            settings: {warnings: true, warning-times: [1s], countdown: actionbar}
            on-enter: ['message{m=hello <mine.name>}']
            on-leave: ['message{m=bye <mine.name>}']
            """;
    /**
     * A one-position cuboid with a single stone entry carrying hits: 3.
     */
    private static final String HARD = """
            format-version: 1
            name: hard
            regions:
              main: {type: cuboid, world: world, min: [10, 60, 0], max: [10, 60, 0]}
            variants:
              main:
                steps:
                  - fill: main
                    blocks: [{block: stone, weight: 1, hits: 3}]
            """;

    @TempDir
    File dir;
    private StandInServer server;

    /** Boots with the demo and hard mines and fills them. */
    private Mine boot() throws Exception {
        // The files must be in place before the boot so the mines are read when the plug-in
        // starts.
        File mines = new File(dir, "plugins/CataMines/mines");
        mines.mkdirs();
        Files.writeString(new File(mines, "demo.yml").toPath(), DEMO);
        Files.writeString(new File(mines, "hard.yml").toPath(), HARD);
        server = StandInServer.boot(dir, List.of(getClass().getClassLoader()), Set.of());
        // Both resets run so every test begins with demo all stone and hard holding its block.
        server.run("/cm reset demo");
        server.run("/cm reset hard");
        return CataMines.getInstance().getMineRegistry().get("demo").orElseThrow();
    }

    @AfterEach
    void stop() {
        if (server != null) server.stop();
    }

    private static String block(int x, int y, int z) {
        return Bukkit.getWorld("world").getBlockString(x, y, z);
    }

    /**
     * Breaks x1 through x2 inclusive at y 60 and the given z, one break command per block.
     */
    private void breakAll(int x1, int x2, int z) {
        for (int x = x1; x <= x2; x++) server.run("break " + x + " 60 " + z);
    }

    @Test
    void timerWarnsAndShowsTheCountdownToNearbyPlayers() throws Exception {
        Mine mine = boot();
        // Steve stands just above the middle of demo, so he is near enough to get the warning and
        // the action bar.
        server.run("tp 1 61 1");
        // A bare 2 is taken as seconds, as the reply's 2s shows.
        assertTrue(server.run("/cm timer demo 2").contains("demo now resets every 2s"));
        // The timer runs on the clock: let real time pass until the 1 second warning.
        StringBuilder out = new StringBuilder();
        // Output from every tick is kept, since the warning may arrive in any waited tick; the
        // loop gives up after about five seconds.
        for (int i = 0; i < 100 && !out.toString().contains("demo resets in 1 second"); i++) {
            Thread.sleep(50);
            out.append(server.run("wait 1"));
        }
        assertTrue(out.toString().contains("demo resets in 1 second."), out::toString);
        assertTrue(out.toString().contains("[action bar] demo resets in 1"), out::toString);
        assertTrue(server.run("/cm timer demo off").contains("demo no longer resets on a timer"));
        // Turning the timer off leaves the definition's timer null.
        assertNull(mine.definition().reset().timer());
    }

    @Test
    void blocksLeftResetAtAPercentageAndWhenMinedOut() throws Exception {
        Mine mine = boot();
        assertTrue(server.run("/cm remaining demo 50%").contains("demo now resets at 50% left"));
        assertTrue(server.run("/cm info demo").contains("Resets: at 50% left"));
        breakAll(0, 2, 0);
        server.run("break 0 60 1");
        // Four of nine broken leaves 5, about 56%, still above the 50% threshold, so no reset
        // happens yet.
        assertEquals(5, mine.state().remainingBlocks());
        server.run("break 1 60 1");
        // This fifth break would leave 4 of 9, about 44%, below 50%, so the mine resets and the
        // count is back at 9.
        assertEquals(9, mine.state().remainingBlocks());

        // With a threshold of 0 the mine resets only when emptied: all nine are broken after a
        // fresh reset, and the count ends at 9 again.
        server.run("/cm remaining demo 0");
        server.run("/cm reset demo");
        for (int z = 0; z <= 2; z++) breakAll(0, 2, z);
        assertEquals(9, mine.state().remainingBlocks());

        assertTrue(server.run("/cm remaining demo off").contains("demo no longer resets by blocks left"));
        assertNull(mine.definition().reset().remaining());
    }

    /** Cancels resets while cancel is set and records the completed ones. */
    public static final class Events implements Listener {
        /**
         * Read by onReset for every reset event; the test flips it between commands.
         */
        boolean cancel;
        final List<CataMineResetCompleteEvent> completed = new ArrayList<>();

        @EventHandler
        public void onReset(CataMineResetEvent event) {
            event.setCancelled(cancel);
        }

        @EventHandler
        public void onComplete(CataMineResetCompleteEvent event) {
            completed.add(event);
        }
    }

    @Test
    void resetCommandCanBeCancelledAndReportsTheBlocksPlaced() throws Exception {
        boot();
        Events events = new Events();
        // Registered after boot, so the two boot resets are not recorded and only resets from here
        // on are seen.
        Bukkit.getPluginManager().registerEvents(events, CataMines.getInstance());
        // One air block at 0,60,0 shows whether a reset actually placed blocks.
        server.run("break 0 60 0");
        events.cancel = true;
        assertTrue(server.run("/cm reset demo").contains("The reset of demo was cancelled."));
        // A cancelled reset leaves the broken block as air and fires no complete event.
        assertEquals("minecraft:air", block(0, 60, 0));
        assertTrue(events.completed.isEmpty());

        events.cancel = false;
        assertTrue(server.run("/cm reset demo").contains("Reset mine demo."));
        assertEquals("minecraft:stone", block(0, 60, 0));
        assertEquals(1, events.completed.size());
        assertEquals("demo", events.completed.getFirst().getMineName());
        // The complete event reports all nine blocks of the mine, though only one had been broken.
        assertEquals(9, events.completed.getFirst().getBlocks());
    }

    @Test
    void hardBlockTakesSeveralHits() throws Exception {
        boot();
        // On the 3-hit block the first break is cancelled, the second reply shows 1/3 with the
        // stone still there, and the third removes it.
        assertTrue(server.run("break 10 60 0").contains("(the break was cancelled)"));
        assertTrue(server.run("break 10 60 0").contains("1/3"));
        assertEquals("minecraft:stone", block(10, 60, 0));
        server.run("break 10 60 0");
        assertEquals("minecraft:air", block(10, 60, 0));
    }

    @Test
    void placedBlocksAreNotCountedAsMined() throws Exception {
        Mine mine = boot();
        // Break, put stone back, break again: the count ends at 8 of 9, so breaking the placed
        // block does not count against the mine.
        server.run("break 0 60 0");
        server.run("place 0 60 0 stone");
        server.run("break 0 60 0");
        assertEquals(8, mine.state().remainingBlocks());
    }

    @Test
    void teleportMovesThePlayerOnTopOfTheMine() throws Exception {
        boot();
        assertTrue(server.run("/cm teleport demo").contains("Teleported to demo."));
        Location at = Bukkit.getPlayer("Steve").getLocation();
        // Steve lands at the centre of the middle column, x and z 1.5, on top of the one-high
        // layer at y 61.
        assertEquals(List.of(1.5, 61.0, 1.5), List.of(at.getX(), at.getY(), at.getZ()));
    }

    @Test
    void walkingAndTeleportingInAndOutRunEnterAndLeaveRules() throws Exception {
        boot();
        // Entering the y 60 layer says hello, moving within it says nothing, and stepping up to y
        // 61 leaves the region and says bye; tp in and out does the same.
        assertTrue(server.run("stand 1 60 1").contains("hello demo"));
        assertTrue(server.run("stand 1 60 2").isEmpty());
        assertTrue(server.run("stand 1 61 2").contains("bye demo"));
        assertTrue(server.run("tp 2 60 2").contains("hello demo"));
        assertTrue(server.run("tp 20 100 20").contains("bye demo"));
    }
}
