/*
 * Drives the plug-in end to end through StandInServer console commands. Each test boots a server
 * in a JUnit temporary folder, selects the 5x3x5 cuboid from 0,60,0 to 4,62,4 and creates mine
 * demo on it. It then issues further /cm commands and checks the world's block strings, the mine
 * registry, saved files or command replies. boot must run before anything reads Bukkit or
 * CataMines.getInstance(), and stop shuts the server after each test so the next boot starts
 * fresh.
 */
package me.evsalix.catamines;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import me.evsalix.catamines.lang.Message;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** Mines made, filled, saved and shown through the plug-in on the stand-in server. */
class MinesTest {

    /**
     * JUnit gives each test a new empty folder, so plugins/CataMines files never carry over
     * between tests, while a second boot within one test reuses the same folder.
     */
    @TempDir
    File dir;
    private StandInServer server;

    /**
     * The selection comes first because /cm create takes the mine's region from it; the create
     * reply is returned but no test reads it.
     */
    private String boot() throws Exception {
        server = StandInServer.boot(dir, List.of(getClass().getClassLoader()), Set.of());
        server.run("sel cuboid 0 60 0 4 62 4");
        return server.run("/cm create demo");
    }

    @AfterEach
    void stop() {
        // server stays null when boot failed before assigning it.
        if (server != null) server.stop();
    }

    /**
     * Counts block strings over exactly the created cuboid: x and z run 0..4 and y runs 60..62, so
     * 5*3*5 = 75 positions are visited.
     */
    private static Map<String, Integer> blocks() {
        World world = Bukkit.getWorld("world");
        Map<String, Integer> counts = new TreeMap<>();
        for (int x = 0; x <= 4; x++)
            for (int y = 60; y <= 62; y++)
                for (int z = 0; z <= 4; z++) counts.merge(world.getBlockString(x, y, z), 1, Integer::sum);
        return counts;
    }

    @Test
    void resetFillsTheSelectionWithThePattern() throws Exception {
        boot();
        server.run("/cm pattern demo 50%stone,50%oak_log[axis=x]");
        server.run("/cm reset demo");
        // Forty ticks pass before the blocks are read, giving the reset time to finish placing.
        server.run("wait 40");
        Map<String, Integer> counts = blocks();
        // Only the two pattern blocks may appear, the log with its axis state kept; the sum
        // confirms all 75 positions were counted.
        assertEquals(Set.of("minecraft:stone", "minecraft:oak_log[axis=x]"), counts.keySet());
        assertEquals(75, counts.values().stream().mapToInt(Integer::intValue).sum());
    }

    @Test
    void wrongBlockIsRefusedAndRegionAddedFromSelection() throws Exception {
        boot();
        String refused = server.run("/cm pattern demo notablock");
        // The reply must name the bad block and show no stack trace.
        assertTrue(refused.contains("notablock") && !refused.contains("Exception"), refused);
        // A second 3x2x3 selection away from the first; region add turns it into region second, so
        // demo ends with two regions.
        server.run("sel cuboid 10 60 0 12 61 2");
        server.run("/cm region add demo second");
        assertEquals(2, CataMines.getInstance().getMineRegistry().get("demo").orElseThrow()
                .definition().regions().size());
    }

    @Test
    void timerResetsTheMine() throws Exception {
        boot();
        server.run("/cm pattern demo stone");
        assertTrue(server.run("/cm timer demo 1 seconds").contains("1s"));
        // The timer runs on the clock, so ticks pass in real time until the mine is filled.
        for (int i = 0; i < 100 && !blocks().equals(Map.of("minecraft:stone", 75)); i++) {
            Thread.sleep(50);
            server.run("wait 1");
        }
        assertEquals(Map.of("minecraft:stone", 75), blocks());
    }

    @Test
    void savedMineLoadsOnTheNextStart() throws Exception {
        boot();
        // After stop the mine file must exist; booting again on the same folder must put demo back
        // in the registry and in /cm list.
        server.stop();
        assertTrue(new File(dir, "plugins/CataMines/mines/demo.yml").isFile());
        server = StandInServer.boot(dir, List.of(getClass().getClassLoader()), Set.of());
        assertTrue(CataMines.getInstance().getMineRegistry().get("demo").isPresent());
        assertTrue(server.run("/cm list").contains("demo"));
    }

    @Test
    void unknownMineIsAnswered() throws Exception {
        boot();
        // The expected text is rendered for the player Steve with the same plain-text serializer,
        // so the check does not depend on the message's wording.
        String expected = PlainTextComponentSerializer.plainText()
                .serialize(Message.MINE_NOT_EXISTS.component(Bukkit.getPlayer("Steve")));
        assertTrue(server.run("/cm info nosuch").contains(expected));
    }

    @Test
    void guiOpensTheMineListAndAMine() throws Exception {
        boot();
        // The GUI reply lists entries as index: name, and clicking entry 0 must open demo's own
        // menu.
        assertTrue(server.run("/cm gui").contains("0: demo"));
        assertTrue(server.run("click 0").contains("Mine demo"));
    }
}
